/*
 * Drives a two-step withdrawal: a verify request, a confirmation dialog built from its response,
 * then the withdraw request itself, whose result hides the entry form and shows a completion
 * panel. The amount field is the shared state: the text watcher writes it and toggles the button,
 * and both requests read it. A single progressDialog field is shown before each request, and every
 * callback acts only while that dialog is still showing and the fragment is attached, so results
 * that arrive after detachment are dropped. Errors from either step map to the same dialogs or to
 * the host's AccountActionListener.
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

import com.segment.analytics.Analytics;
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
import ie.valdenia.moneysdk.MoneySdk;
import ie.valdenia.moneysdk.Session;
import ie.valdenia.moneysdk.model.Callback;
import ie.valdenia.moneysdk.model.ErrorResponse;
import ie.valdenia.moneysdk.model.MOB;

import java.math.BigDecimal;

/**
 * Hosts must implement AccountActionListener, because the button handler and the timeout and
 * default error paths call it without a null check.
 */
public class WithdrawBankAccountFragment extends BaseFragment {

    /**
     * Filled from the fragment arguments in onCreateView and only used for display.
     */
    private String accountNumber;
    private BigDecimal balance;

    private AccountActionListener amountListener;
    private MoneyTextInputLayout amountLayout;

    private Button withdrawButton;

    private AmountTextWatcher amountWatcher = new AmountTextWatcher();

    /**
     * Last value reported by the amount watcher; zero until the user types, which keeps the button
     * check at zero or below.
     */
    private double amount;

    /**
     * Reused by both requests; the callbacks check that it is showing, so it also records whether
     * a request is still awaiting its result.
     */
    private ProgressDialog progressDialog;

    /**
     * The argument keys written here must match the ones read back in onCreateView.
     */
    public static WithdrawBankAccountFragment newInstance(String accountNumber, BigDecimal balance) {
        WithdrawBankAccountFragment deposit = new WithdrawBankAccountFragment();
        Bundle args = new Bundle();
        args.putString("accountNumber", accountNumber);
        args.putSerializable("balance", balance);
        deposit.setArguments(args);
        return deposit;
    }

    /**
     * Step one of the withdrawal; on success it only opens the confirmation dialog, and nothing is
     * withdrawn until the user confirms.
     */
    private void startWithdraw() {
        progressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.app_loading), true);

        // Clears any error left on the amount field by an earlier insufficient-funds result.
        amountLayout.setError(null);

        MOB.Withdraw.VerifyRequest verifyRequest = new MOB.Withdraw.VerifyRequest();
        // new BigDecimal(double) keeps the double's exact binary value, so whole amounts convert
        // exactly while a fraction such as 0.1 is sent with many more digits than were typed.
        verifyRequest.setAmount(new BigDecimal(amount));

        Session.getInstance().verifyMobWithdraw(verifyRequest, new Callback<MOB.Withdraw.VerifyResponse>() {
            @Override
            public void onResult(MOB.Withdraw.VerifyResponse response) {
                handleResponse(response);
            }

            private void handleResponse(MOB.Withdraw.VerifyResponse response) {
                // Dismissing inside the guard means a second callback for the same request finds
                // the dialog gone and does nothing.
                if (progressDialog != null && progressDialog.isShowing() && isAdded()) {
                    progressDialog.dismiss();

                    // The fee is passed as zero and the total as the verified amount, so a
                    // verified 5000 shows amount 5000, fee 0 and total 5000.
                    showConfirmDialog(response.getAmount(), new BigDecimal(0), response.getAmount());
                }
            }

            @Override
            public void onTimeout() {
                if (progressDialog != null && progressDialog.isShowing() && isAdded()) {
                    progressDialog.dismiss();

                    // A timeout is reported through the host listener rather than a dialog.
                    amountListener.showError(getString(R.string.app_error_connection));
                }
            }

            @Override
            public void onError(ie.valdenia.moneysdk.model.Error error, ErrorResponse response) {
                if (progressDialog != null && progressDialog.isShowing() && isAdded()) {
                    progressDialog.dismiss();

                    switch (error) {
                        case INSUFFICIENT_FUNDS:
                            ErrorResponse.AdditionalInfo info = response.getAdditionalInfo();
                            // Total and shortfall are computed in double arithmetic from the
                            // server's figures. Example: debit 1000 and fee 50 give total 1050;
                            // with a balance of 800 the new balance is 800 - 1050 = -250, which
                            // the dialog later shows as 250.
                            BigDecimal amount = info.getDebitAmount();
                            BigDecimal fee = info.getFee();
                            BigDecimal total = new BigDecimal(amount.doubleValue() + fee.doubleValue());
                            BigDecimal remaining = info.getBalance();
                            BigDecimal newBalance = new BigDecimal(remaining.doubleValue() - total.doubleValue());

                            showInsufficientFunds(amount, fee, total, newBalance);
                            break;
                        case SYSTEM_EXCEPTION:
                            // The server's message for this error type is passed on; when it is
                            // empty the dialog keeps the layout's default visibility for the
                            // message view.
                            showErrorDialog(response.getErrorMessageForType(ie.valdenia.moneysdk.model.Error.SYSTEM_EXCEPTION));
                            break;
                        case MIN_AMOUNT_THRESHOLD:
                            DialogHelper.showError(getContext(), getString(R.string.bank_account_error_occured_title), getString(R.string.bank_account_error_min_amount_threshold));
                            break;
                        case MAX_AMOUNT_THRESHOLD:
                            DialogHelper.showError(getContext(), getString(R.string.bank_account_error_occured_title), getString(R.string.bank_account_error_max_amount_threshold));
                            break;
                        case MAX_AMOUNT_PER_DAY_THRESHOLD:
                            DialogHelper.showError(getContext(), getString(R.string.bank_account_error_occured_title), getString(R.string.bank_account_error_max_amount_per_day_threshold));
                            break;
                        default:
                            // Any error not matched above becomes a generic message through the
                            // host listener.
                            amountListener.showError(getString(R.string.app_error_unexpected));
                            break;
                    }
                }
            }
        });
    }

    /**
     * Builds an error dialog with a contact button that opens the dialer and a dismiss button.
     */
    private void showErrorDialog(String message) {
        StyledAlertDialogBuilder builder = new StyledAlertDialogBuilder(getContext());
        final View v = LayoutInflater.from(getContext()).inflate(R.layout.dialog_bank_account_error, null);
        builder.setView(v);

        // The dialog is shown before its message and buttons are filled in; this works because the
        // inflated view object v is the one the dialog displays.
        final androidx.appcompat.app.AlertDialog dialog = builder.show();

        // The message view is made visible only for a non-null, non-empty message.
        if (!org.apache.commons.lang3.StringUtils.isEmpty(message)) {
            v.findViewById(R.id.dialog_generic_message).setVisibility(View.VISIBLE);
            ((TextView) v.findViewById(R.id.dialog_generic_message)).setText(message);
        }

        v.findViewById(R.id.btn_contact_us).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                Intent intent = new Intent(Intent.ACTION_DIAL);
                // ACTION_DIAL only fills in the number from resources in the dialer; the user
                // still has to place the call.
                intent.setData(Uri.parse("tel:"+getContext().getString(R.string.app_contact_us_phone)));
                try {
                    getContext().startActivity(intent);
                } catch (ActivityNotFoundException anfe) {
                    anfe.printStackTrace();
                }
            }
        });

        v.findViewById(R.id.btn_dismiss).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Shows the verified figures and starts the real withdrawal only on confirm.
     */
    private void showConfirmDialog(BigDecimal amount, BigDecimal fee, BigDecimal total) {
        StyledAlertDialogBuilder builder = new StyledAlertDialogBuilder(getActivity());
        View v = getActivity().getLayoutInflater().inflate(R.layout.dialog_bank_withdraw_confirm, null);

        ((TextView) v.findViewById(R.id.bank_account_withdraw_amount)).setText(CurrencyFormatter.getInstance().format(amount));
        ((TextView) v.findViewById(R.id.bank_account_withdraw_fee)).setText(CurrencyFormatter.getInstance().format(fee));
        ((TextView) v.findViewById(R.id.bank_account_withdraw_total_amount)).setText(CurrencyFormatter.getInstance().format(total));

        builder.setView(v);

        builder.setPositiveButton(R.string.app_confirm, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface di, int i) {
                submitWithdraw();
            }
        });
        builder.setNegativeButton(R.string.app_cancel, new DialogInterface.OnClickListener() {
            // Cancel needs no work, since an AlertDialog button dismisses its dialog
            // automatically.
            public void onClick(DialogInterface di, int i) { }
        });
        builder.show();
    }

    /**
     * Swaps the form for the completion panel inside the fragment's own view; it is only called
     * from a callback that has already checked isAdded.
     */
    private void showWithdrawComplete(BigDecimal amount, BigDecimal fee, BigDecimal total, String trxRef, BigDecimal accountBalance, BigDecimal mobBalance) {
        getView().findViewById(R.id.transfer_layout).setVisibility(View.GONE);
        getView().findViewById(R.id.transfer_complete_layout).setVisibility(View.VISIBLE);

        ((TextView) getView().findViewById(R.id.transfer_amount)).setText(CurrencyFormatter.getInstance().format(amount));
        ((TextView) getView().findViewById(R.id.transfer_fee)).setText(CurrencyFormatter.getInstance().format(fee));
        ((TextView) getView().findViewById(R.id.transfer_total)).setText(CurrencyFormatter.getInstance().format(total));
        ((TextView) getView().findViewById(R.id.transaction_id)).setText(trxRef);
        ((TextView) getView().findViewById(R.id.emoney_balance)).setText(CurrencyFormatter.getInstance().format(accountBalance));
        ((TextView) getView().findViewById(R.id.mob_account_balance)).setText(CurrencyFormatter.getInstance().format(mobBalance));

        // For "my" the formatted sentence passes through the Myanmar converter before display;
        // otherwise it is set as formatted.
        if (MoneySdk.getLanguage2().equals("my")) {
            ((TextView) getView().findViewById(R.id.bank_withdraw_complete_desc)).setText(mm.technomation.mmtext.MyanmarFontConverter.convert(String.format(getString(R.string.bank_account_emoney_amount_increased), CurrencyFormatter.getInstance().format(amount)), 0, true, true));
        } else {
            ((TextView) getView().findViewById(R.id.bank_withdraw_complete_desc)).setText(String.format(getString(R.string.bank_account_emoney_amount_increased), CurrencyFormatter.getInstance().format(amount)));
        }
    }

    /**
     * Shows the amount, fee and total that did not fit the balance and also marks the amount
     * field, which stays flagged until the next request clears it.
     */
    private void showInsufficientFunds(BigDecimal amount, BigDecimal fee, BigDecimal total, BigDecimal newBalance) {
        StyledAlertDialogBuilder builder = new StyledAlertDialogBuilder(getContext());
        final View v = LayoutInflater.from(getContext()).inflate(R.layout.dialog_bank_withdraw_insufficient_funds, null);

        ((TextView) v.findViewById(R.id.txt_amount)).setText(CurrencyFormatter.getInstance().format(amount));
        ((TextView) v.findViewById(R.id.txt_fee)).setText(CurrencyFormatter.getInstance().format(fee));
        ((TextView) v.findViewById(R.id.txt_total)).setText(CurrencyFormatter.getInstance().format(total));

        // The negative new balance is turned into a positive shortfall, so -250 is shown as 250 in
        // the description.
        String difference = CurrencyFormatter.getInstance().format(newBalance.abs());
        String desc = String.format(getString(R.string.bank_account_deposit_description), difference);

        Spanned descSpanned;

        // The description is passed through the converter before being parsed as HTML.
        descSpanned = Html.fromHtml(mm.technomation.mmtext.MyanmarFontConverter.convert(desc, 0, true, true));

        builder.setView(v);

        final androidx.appcompat.app.AlertDialog dialog = builder.show();

        v.findViewById(R.id.btn_dismiss).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        amountLayout.setError(getString(R.string.bank_account_insufficient_funds));
        AppUtils.styleErrorView(getContext(), amountLayout);

        ((TextView) v.findViewById(R.id.txt_new_balance)).setText(descSpanned);
    }

    /**
     * Step two, reached only from the confirm button; it reads the same amount field, so the
     * amount sent is the current field value.
     */
    private void submitWithdraw() {
        progressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.app_loading), true);

        amountLayout.setError(null);

        MOB.Withdraw.Request withdrawRequest = new MOB.Withdraw.Request();
        // Same double-to-BigDecimal conversion as the verify request.
        withdrawRequest.setAmount(new BigDecimal(amount));

        Session.getInstance().mobWithdraw(withdrawRequest, new Callback<MOB.Withdraw.Response>() {
            @Override
            public void onResult(MOB.Withdraw.Response response) {
                handleResponse(response);
            }

            private void handleResponse(MOB.Withdraw.Response response) {
                if (progressDialog != null && progressDialog.isShowing() && isAdded()) {
                    progressDialog.dismiss();

                    // As in the confirm dialog, the fee is zero and the total equals the amount;
                    // the transaction id and both balances from the response go to the completion
                    // panel.
                    showWithdrawComplete(response.getAmount(), new BigDecimal(0), response.getAmount(), response.getTransactionId(), response.getOngoBalance(), response.getMobBalance());
                }
            }

            @Override
            public void onTimeout() {
                if (progressDialog != null && progressDialog.isShowing() && isAdded()) {
                    progressDialog.dismiss();

                    amountListener.showError(getString(R.string.app_error_connection));
                }
            }

            @Override
            public void onError(ie.valdenia.moneysdk.model.Error error, ErrorResponse response) {
                if (progressDialog != null && progressDialog.isShowing() && isAdded()) {
                    progressDialog.dismiss();

                    // Mirrors the verify step's error handling, so a failure at either step shows
                    // the same dialogs.
                    switch (error) {
                        case INSUFFICIENT_FUNDS:
                            ErrorResponse.AdditionalInfo info = response.getAdditionalInfo();
                            BigDecimal amount = info.getDebitAmount();
                            BigDecimal fee = info.getFee();
                            BigDecimal total = new BigDecimal(amount.doubleValue() + fee.doubleValue());
                            BigDecimal remaining = info.getBalance();
                            // Example: debit 2000, fee 100 and balance 1500 give total 2100 and
                            // new balance -600, shown as a shortfall of 600.
                            BigDecimal newBalance = new BigDecimal(remaining.doubleValue() - total.doubleValue());

                            showInsufficientFunds(amount, fee, total, newBalance);
                            break;
                        case SYSTEM_EXCEPTION:
                            showErrorDialog(response.getErrorMessageForType(ie.valdenia.moneysdk.model.Error.SYSTEM_EXCEPTION));
                            break;
                        case MIN_AMOUNT_THRESHOLD:
                            DialogHelper.showError(getContext(), getString(R.string.bank_account_error_occured_title), getString(R.string.bank_account_error_min_amount_threshold));
                            break;
                        case MAX_AMOUNT_THRESHOLD:
                            DialogHelper.showError(getContext(), getString(R.string.bank_account_error_occured_title), getString(R.string.bank_account_error_max_amount_threshold));
                            break;
                        case MAX_AMOUNT_PER_DAY_THRESHOLD:
                            DialogHelper.showError(getContext(), getString(R.string.bank_account_error_occured_title), getString(R.string.bank_account_error_max_amount_per_day_threshold));
                            break;
                        default:
                            amountListener.showError(getString(R.string.app_error_unexpected));
                            break;
                    }
                }
            }
        });
    }

    private void updateWithdrawButton() {
        // Zero or a negative amount disables the button; any positive value enables it.
        withdrawButton.setEnabled(amount > 0);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The listener is set only when the host implements the interface; other hosts leave it
        // null.
        if (context instanceof AccountActionListener) {
            amountListener = (AccountActionListener) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // This sets the soft input mode on the host activity's window, so it stays in effect for
        // that activity after this fragment is gone.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        View v = inflater.inflate(R.layout.fragment_withdraw_bank_account, container, false);

        TextView bankAccountNumber = (TextView) v.findViewById(R.id.bank_account_number);
        TextView bankAccountBalance = (TextView) v.findViewById(R.id.bank_account_balance);

        // Without arguments both fields stay null and null is what gets displayed.
        if (getArguments() != null) {
            accountNumber = getArguments().getString("accountNumber");
            balance = (BigDecimal) getArguments().getSerializable("balance");
        }

        bankAccountNumber.setText(accountNumber);
        bankAccountBalance.setText(CurrencyFormatter.getInstance().formatExact(balance));

        Picasso.with(getContext()).load(R.mipmap.logo_mob).into(((ImageView) v.findViewById(R.id.img_logo)));

        if (MoneySdk.getLanguage2().equals("my")) {
            ((TextView) v.findViewById(R.id.bank_withdraw_desc)).setText(Html.fromHtml(mm.technomation.mmtext.MyanmarFontConverter.convert(getString(R.string.bank_account_withdrawal_description), 0, true, true)));
        } else {
            ((TextView) v.findViewById(R.id.bank_withdraw_desc)).setText(Html.fromHtml(getString(R.string.bank_account_withdrawal_description)));
        }

        EditText withdrawAmount = (EditText) v.findViewById(R.id.withdraw_amount_input);
        amountLayout = (MoneyTextInputLayout) v.findViewById(R.id.transfer_amount_wrapper);

        withdrawButton = (Button) v.findViewById(R.id.withdraw_start_withdraw);
        withdrawButton.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                // The host is told an action has started before the verify request goes out.
                amountListener.onActionStarted();
                startWithdraw();
            }
        });

        amountWatcher.attach(withdrawAmount);
        // The qualified this is needed because the callback's parameter hides the field of the
        // same name.
        amountWatcher.setListener(new AmountTextWatcher.OnAmountChangedListener() {
            @Override
            public void onAmountChanged(double amount) {
                WithdrawBankAccountFragment.this.amount = amount;
                updateWithdrawButton();
            }
        });

        v.findViewById(R.id.button_view_mob_account).setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View view) {
                if (getActivity() != null) {
                    // Pop every back stack entry except the first one
                    for (int i = 0; i < getActivity().getSupportFragmentManager().getBackStackEntryCount() - 1; i++) {
                        getActivity().getSupportFragmentManager().popBackStack();
                    }
                }
            }
        });

        v.findViewById(R.id.button_home).setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View view) {
                Intent homeIntent = new Intent(getContext(), HomeActivity.class);
                // Together these flags clear the current task and start HomeActivity as the root
                // of a new one.
                homeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(homeIntent);
            }
        });

        // Needed for the fragment to receive toolbar item taps in onOptionsItemSelected.
        setHasOptionsMenu(true);

        return v;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            // The up arrow logs an analytics event and then acts like the system back button.
            Analytics.with(getContext()).track("Tapped Back Arrow from Help", new com.segment.analytics.Properties().putValue("category", "Navigation"));
            getActivity().onBackPressed();
            return true;
        }

        // Returning false lets the activity or other fragments handle any other item.
        return false;
    }
}
