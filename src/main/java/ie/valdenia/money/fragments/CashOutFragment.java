/*
 * Lets a consumer withdraw cash. The typed amount is first verified with the session and shown in
 * a confirmation dialog, then requested, after which a pending panel shows the PIN, QR code, fee,
 * expiry and new balance. On creation it asks the session whether a cash-out is already pending
 * and, if so, restores that panel from session data. The pending cash-out can be cancelled from
 * that panel. While the fragment is started it listens on the notification bus for denial or
 * completion events, which restore the panel or switch to a success layout. Each server call shows
 * a progress dialog that its callbacks dismiss before reporting the outcome.
 */
package ie.valdenia.money.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;
import com.squareup.otto.Subscribe;

import ie.valdenia.money.consumer.R;
import ie.valdenia.money.support.AccountActionListener;
import ie.valdenia.money.support.AmountTextWatcher;
import ie.valdenia.money.support.CurrencyFormatter;
import ie.valdenia.money.support.LocationTracker;
import ie.valdenia.money.support.MoneyEvent;
import ie.valdenia.money.support.QRCodes;
import ie.valdenia.money.support.ThrottledClickListener;
import ie.valdenia.money.support.ThrottledDialogClickListener;
import ie.valdenia.money.support.TransactionErrorHandler;
import ie.valdenia.money.view.ProgressDialogHelper;
import ie.valdenia.money.view.StyledAlertDialogBuilder;
import ie.valdenia.moneysdk.AccountData;
import ie.valdenia.moneysdk.MoneySdk;
import ie.valdenia.moneysdk.Session;
import ie.valdenia.moneysdk.model.Callback;
import ie.valdenia.moneysdk.model.CashOut;
import ie.valdenia.moneysdk.model.Error;
import ie.valdenia.moneysdk.model.ErrorResponse;
import ie.valdenia.moneysdk.notification.MoneyNotification;
import ie.valdenia.moneysdk.notification.NotificationBusHolder;
import ie.valdenia.moneysdk.qrcode.QRCodeEncoder;

import java.math.BigDecimal;
import java.util.Locale;

public class CashOutFragment extends BaseFragment {
    /**
     * PIN, fee and amount of the pending cash-out, set by showPendingCashOut or
     * restorePendingCashOut and passed on by the cancel button; they stay null until one of those
     * runs.
     */
    private String pin;
    private BigDecimal fee;
    private BigDecimal amount;
    private ProgressDialog progressDialog;
    private AmountTextWatcher amountWatcher = new AmountTextWatcher();
    /**
     * Host activity when it implements AccountActionListener, otherwise null, which is why every
     * use is null-checked.
     */
    private AccountActionListener listener;
    private EditText amountInput = null;
    private TextInputLayout amountWrapper = null;
    private Button cashOutButton = null;
    /**
     * Last amount reported by the watcher; it is -1 until the first report, and only values above
     * 0 enable the button.
     */
    private double enteredAmount = -1;
    /**
     * Mirrors the enabled state last set by updateButtonState, so setEnabled is only called when
     * the state changes.
     */
    private boolean buttonEnabled = false;

    /**
     * Success views, looked up once in onCreateView and filled by showSuccess.
     */
    private View successLayout;
    private TextView successAmount;
    private TextView successTxId;
    private TextView successToMm;

    /**
     * First step of a new cash-out: asks the session to verify the entered amount and, on success,
     * opens the confirmation dialog with the amount, fee and new balance the server returned;
     * nothing is withdrawn yet.
     */
    private void startCashOut() {
        progressDialog = ProgressDialogHelper.showProgress(getActivity(), "", getString(R.string.app_loading), true);
        // Local copy of the entered amount; the INSUFFICIENT_FUNDS branch below shows this value,
        // not the amount field.
        final BigDecimal amount = new BigDecimal(enteredAmount);
        Session.getInstance().verifyCashOut(amount, new Callback<CashOut.Consumer.Verify>() {
            @Override
            public void onResult(CashOut.Consumer.Verify result) {
                // Tracking happens only after verification succeeds, tagged with the entered
                // amount.
                Analytics.with(getContext()).track("Started Cash Out",
                        new Properties().putValue("category", "Transactions")
                                .putValue("amount", Double.valueOf(enteredAmount)));
                LocationTracker.create(getContext()).trackNamedLoginLocation("Started Cash Out from Location");
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                // The confirmation uses the server's figures rather than the typed value.
                showConfirmDialog(result.getAmount(), result.getFee(), result.getNewBalance());
            }

            @Override
            public void onTimeout() {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                if (listener != null) {
                    listener.showError(getString(R.string.app_error_connection));
                }
            }

            @Override
            public void onError(Error error, ErrorResponse errorResponse) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }

                // Handle transaction-level errors first
                if (TransactionErrorHandler.showTransactionError(error, getContext())) {
                    return; // Error was handled by TransactionErrorHandler
                }

                // Handle specific errors
                switch (error) {
                    case INSUFFICIENT_FUNDS:
                        ErrorResponse.AdditionalInfo additionalInfo = errorResponse.getAdditionalInfo();
                        final BigDecimal balance = additionalInfo.getBalance();
                        // New balance is balance minus debit amount; for example, a balance of 50
                        // with a debit of 60 gives -10.
                        final BigDecimal newBalance = additionalInfo.getBalance().subtract(additionalInfo.getDebitAmount());
                        showDeniedNoFunds(balance, amount, additionalInfo.getFee(), newBalance);
                        break;

                    default:
                        if (listener != null) {
                            listener.showError(getString(R.string.app_error_unexpected));
                        }
                        break;
                }
            }
        });
    }

    /**
     * Asks the session to sync any cash-out already in progress. It takes the inflated view
     * because it is called from onCreateView, while getView() is still null. On error it only
     * closes the progress dialog and leaves the form as it is; only a timeout reports an error.
     */
    private void checkPendingCashOut(final View view) {
        progressDialog = ProgressDialogHelper.showProgress(getActivity(), "", getString(R.string.app_loading), true);
        Session.getInstance().syncCashOut(new Callback<Boolean>() {
            @Override
            public void onResult(Boolean result) {
                if(progressDialog!=null&&progressDialog.isShowing()){
                    progressDialog.dismiss();
                }
                // True when a cash-out is pending; the panel is filled from the session.
                if (result) {
                    restorePendingCashOut(view);
                }
            }

            @Override
            public void onTimeout() {
                if(progressDialog!=null&&progressDialog.isShowing()){
                    progressDialog.dismiss();
                }
                if (listener != null) {
                    listener.showError(getString(R.string.app_error_connection));
                }
            }

            @Override
            public void onError(Error error, ErrorResponse errorResponse) {
                if(progressDialog!=null&&progressDialog.isShowing()){
                    progressDialog.dismiss();
                }
            }
        });
    }

    /**
     * Switches to the pending panel after a successful request: it stores pin, fee and amount for
     * a later cancel, fills the labels, draws the QR code and hides the form controls.
     */
    private void showPendingCashOut(String pin, BigDecimal amount, int expiresIn, BigDecimal fee, BigDecimal newBalance) {
        this.pin = pin;
        this.fee = fee;
        this.amount = amount;

        ((TextView) getView().findViewById(R.id.cash_out_pin)).setText(pin);
        ((TextView) getView().findViewById(R.id.cash_out_amount)).setText(CurrencyFormatter.getInstance().format(amount));
        ((TextView) getView().findViewById(R.id.cash_out_expiration)).setText(String.format("%02d:00 %s", expiresIn, getString(R.string.cash_out_pending_time)));
        ((TextView) getView().findViewById(R.id.cash_out_fee)).setText(CurrencyFormatter.getInstance().format(fee));
        ((TextView) getView().findViewById(R.id.cash_out_new_balance)).setText(CurrencyFormatter.getInstance().format(newBalance));
        // A null bitmap leaves the QR image untouched; the rest of the panel is still shown.
        Bitmap bitmap = createQrCode(pin, amount);
        if (bitmap != null) {
            ((ImageView) getView().findViewById(R.id.cash_out_qr_code)).setImageBitmap(bitmap);
        }
        getView().findViewById(R.id.cash_out_controls).setVisibility(View.GONE);
        getView().findViewById(R.id.cash_out_pending).setVisibility(View.VISIBLE);
    }

    /**
     * Cancels the pending cash-out through the session. On success it shows the cancelled dialog;
     * on NO_UPDATE_POSSIBLE it shows the cancellation-denied dialog with the PIN and amount; a
     * timeout or any other error is reported through the listener. The arguments come from the
     * fields stored when the pending panel was shown.
     */
    private void refreshAndConfirm(final String pin, final BigDecimal fee, final BigDecimal amount) {
        progressDialog = ProgressDialogHelper.showProgress(getActivity(), "", getString(R.string.app_loading), true);
        Session.getInstance().cancelCashOut(new Callback<Void>() {
            @Override
            public void onResult(Void result) {
                if(progressDialog!=null){
                    progressDialog.dismiss();
                }
                // The balance is read from the session's user data after the cancel returns, not
                // from the cash-out figures.
                showCancelled(amount, fee, Session.getInstance().getUserData().getBalance());
            }

            @Override
            public void onTimeout() {
                if(progressDialog!=null){
                    progressDialog.dismiss();
                }
                if (listener != null) {
                    listener.showError(getString(R.string.app_error_connection));
                }
            }

            @Override
            public void onError(Error error, ErrorResponse errorResponse) {
                if(progressDialog!=null){
                    progressDialog.dismiss();
                }
                switch (error) {
                    case NO_UPDATE_POSSIBLE:
                        showCancellationDenied(pin, amount);
                        break;
                    default:
                        if (listener != null) {
                            listener.showError(getString(R.string.app_error_unexpected));
                        }
                        break;
                }
            }
        });
    }

    /**
     * Final state after the completion event: hides both the form controls and the pending panel,
     * then shows the amount and transaction ID in the success layout.
     */
    private void showSuccess(BigDecimal amount, String transactionId) {

        getView().findViewById(R.id.cash_out_controls).setVisibility(View.GONE);
        getView().findViewById(R.id.cash_out_pending).setVisibility(View.GONE);
        successAmount.setText(CurrencyFormatter.getInstance().format(amount));
        successTxId.setText(String.format(getString(R.string.app_transaction_withdrawn), transactionId));
        successLayout.setVisibility(View.VISIBLE);
        // For the language code "my", an extra line is shown, the transaction text is rebuilt with
        // an English-locale format, and the font converter is applied to the three success views.
        if(MoneySdk.getLanguage2().equals("my")) {
            successToMm.setText(getString(R.string.app_transaction_mm_title3));
            successToMm.setVisibility(View.VISIBLE);
            ((TextView) getView().findViewById(R.id.txtSuccessTxId)).setText(String.format(Locale.ENGLISH, getString(R.string.app_transaction_mm_title_5), transactionId));

            mm.technomation.mmtext.MyanmarFontConverter.applyToView(getContext(),successTxId,0,true,true);
            mm.technomation.mmtext.MyanmarFontConverter.applyToView(getContext(),successAmount,0,true,true);
            mm.technomation.mmtext.MyanmarFontConverter.applyToView(getContext(),successToMm,0,true,true);
        }
    }

    /**
     * Dialog shown after a successful cancel; its button runs resetForm to return to an empty
     * form.
     */
    private void showCancelled(final BigDecimal amount, final BigDecimal fee, BigDecimal newBalance) {
        StyledAlertDialogBuilder dialogBuilder = new StyledAlertDialogBuilder(getActivity());
        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_cash_out_cancelled, null);
        ((TextView) dialogView.findViewById(R.id.cash_out_cancelled_amount)).setText(CurrencyFormatter.getInstance().format(amount));
        ((TextView) dialogView.findViewById(R.id.cash_out_cancelled_fee)).setText(CurrencyFormatter.getInstance().format(fee));
        ((TextView) dialogView.findViewById(R.id.cash_out_cancelled_newbalance)).setText(CurrencyFormatter.getInstance().format(newBalance));
        dialogBuilder.setView(dialogView);
        dialogBuilder.setPositiveButton(R.string.app_dismiss, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                resetForm();
            }
        });
        dialogBuilder.show();
    }

    /**
     * Dialog for INSUFFICIENT_FUNDS from either the verify call or the request call; its button
     * only closes it, leaving the form and the typed amount as they were.
     */
    private void showDeniedNoFunds(BigDecimal balance, BigDecimal amount, BigDecimal fee, BigDecimal newBalance) {
        StyledAlertDialogBuilder dialogBuilder = new StyledAlertDialogBuilder(getActivity());
        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_cash_out_denied_nofunds, null);
        ((TextView) dialogView.findViewById(R.id.cash_out_denied_balance)).setText(CurrencyFormatter.getInstance().format(balance));
        ((TextView) dialogView.findViewById(R.id.cash_out_denied_amount)).setText(CurrencyFormatter.getInstance().format(amount));
        ((TextView) dialogView.findViewById(R.id.cash_out_denied_fee)).setText(CurrencyFormatter.getInstance().format(fee));
        ((TextView) dialogView.findViewById(R.id.cash_out_denied_new_balance)).setText(CurrencyFormatter.getInstance().format(newBalance));
        dialogBuilder.setView(dialogView);
        dialogBuilder.setPositiveButton(R.string.app_dismiss, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        dialogBuilder.show();
    }

    /**
     * Create QR Code
     *
     * @param pin Cashout Pin
     * @param amount Amount to be cashed out
     * @return QR code bitmap
     */
    private Bitmap createQrCode(String pin, BigDecimal amount) {
        // The QR code encodes the link built from pin and amount; callers skip setting the image
        // when encoding returns null.
        String secureUrl = QRCodes.cashoutLink(pin, amount);
        return QRCodeEncoder.encodeToBitmap(secureUrl);
    }

    /**
     * Fills the pending panel from data held by the session. This runs at start-up after
     * checkPendingCashOut, and when a denial event leaves an active cash-out. It also copies pin,
     * fee and amount into the fields so the cancel button has them.
     */
    private void restorePendingCashOut(View v) {
        Session session = Session.getInstance();
        pin = session.getCashOutPin();
        fee = session.getCashOutFee();
        amount = session.getCashOutAmount();
        int expiresIn = session.getCashOutExpiresIn();
        // The expiry is treated as seconds and split into hours and minutes: 5400 gives hours 1
        // and minutes (5400 - 3600) / 60 = 30, printed as 01:30.
        int hours = expiresIn / 3600;
        int minutes = (expiresIn - (hours * 3600)) / 60;
        ((TextView) v.findViewById(R.id.cash_out_pin)).setText(session.getCashOutPin());
        ((TextView) v.findViewById(R.id.cash_out_amount)).setText(CurrencyFormatter.getInstance().format(session.getCashOutAmount()));
        ((TextView) v.findViewById(R.id.cash_out_expiration)).setText(String.format("%02d:%02d %s", hours, minutes, getString(R.string.cash_out_pending_time)));
        ((TextView) v.findViewById(R.id.cash_out_fee)).setText(CurrencyFormatter.getInstance().format(session.getCashOutFee()));
        ((TextView) v.findViewById(R.id.cash_out_new_balance)).setText(CurrencyFormatter.getInstance().format(session.getCashOutNewBalance()));
        // An empty PIN skips the QR code, while the text fields are still filled.
        if (pin.length() > 0) {
            Bitmap bitmap = createQrCode(pin, amount);
            if (bitmap != null) {
                ((ImageView) v.findViewById(R.id.cash_out_qr_code)).setImageBitmap(bitmap);
            }
        }
        // Visibility is toggled on the passed view, so this also works before getView() is set.
        v.findViewById(R.id.cash_out_controls).setVisibility(View.GONE);
        v.findViewById(R.id.cash_out_pending).setVisibility(View.VISIBLE);
    }

    /**
     * Second step: shows the server's amount, fee and new balance. Confirm runs requestCashOut
     * through a throttled listener; Cancel only records an analytics event with the entered amount
     * and fee.
     */
    private void showConfirmDialog(BigDecimal amount, final BigDecimal fee, BigDecimal newBalance) {
        StyledAlertDialogBuilder dialogBuilder = new StyledAlertDialogBuilder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_cash_out_confirm, null);
        ((TextView) dialogView.findViewById(R.id.cash_out_confirm_amount)).setText(CurrencyFormatter.getInstance().format(amount));
        ((TextView) dialogView.findViewById(R.id.cash_out_confirm_fee)).setText(CurrencyFormatter.getInstance().format(fee));
        ((TextView) dialogView.findViewById(R.id.cash_out_confirm_new_balance)).setText(CurrencyFormatter.getInstance().format(newBalance));
        dialogBuilder.setView(dialogView);
        dialogBuilder.setPositiveButton(R.string.app_confirm, new ThrottledDialogClickListener() {
            @Override
            public void onThrottledClick(DialogInterface dialog) {
                requestCashOut();
            }
        });
        dialogBuilder.setNegativeButton(R.string.app_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Analytics.with(getContext()).track("Canceled Cash Out",
                        new Properties().putValue("category", "Transactions")
                                .putValue("amount", Double.valueOf(enteredAmount)).putValue("fee", fee));
            }
        });
        // Made non-cancellable, so the user leaves it through Confirm or Cancel.
        dialogBuilder.setCancelable(false);
        dialogBuilder.show();
    }

    /**
     * Third step: requests the cash-out for the entered amount and, on success, shows the pending
     * panel with the PIN, amount, expiration, fee and new balance from the result.
     */
    private void requestCashOut() {
        final BigDecimal amount = new BigDecimal(enteredAmount);
        progressDialog = ProgressDialogHelper.showProgress(getActivity(), "", getString(R.string.app_loading), true);
        Session.getInstance().requestCashOut(amount, new Callback<CashOut.Consumer>() {
            @Override
            public void onResult(CashOut.Consumer result) {
                if(progressDialog!=null){
                    progressDialog.dismiss();
                }
                showPendingCashOut(result.getPin(), result.getAmount(), result.getExpiration(), result.getFee(), result.getNewBalance());
            }

            @Override
            public void onTimeout() {
                if(progressDialog!=null){
                    progressDialog.dismiss();
                }
                if (listener != null) {
                    listener.showError(getString(R.string.app_error_connection));
                }
            }
            @Override
            public void onError(Error error, ErrorResponse errorResponse) {
                if(progressDialog!=null){
                    progressDialog.dismiss();
                }

                // Handle transaction-level errors first
                if (TransactionErrorHandler.showTransactionError(error, getContext())) {
                    return; // Error was handled by TransactionErrorHandler
                }

                // Handle specific errors
                switch (error) {
                    case INSUFFICIENT_FUNDS:
                        ErrorResponse.AdditionalInfo additionalInfo = errorResponse.getAdditionalInfo();
                        final BigDecimal balance = additionalInfo.getBalance();
                        final BigDecimal fee = additionalInfo.getFee();
                        final BigDecimal newBalance = additionalInfo.getDebitAmount().negate();
                        showDeniedNoFunds(balance, amount, fee, newBalance);
                        break;

                    default:
                        if (listener != null) {
                            listener.showError(getString(R.string.app_error_unexpected));
                        }
                        break;
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Builds the form and wires the watcher, buttons and success views before starting the
        // pending check, so every view the callbacks touch is already assigned.
        View v = inflater.inflate(R.layout.fragment_cash_out, container, false);
        AccountData user = Session.getInstance().getUserData();
        //set name
        ((TextView) v.findViewById(R.id.cash_out_user_name)).setText(user.getFullName());
        // The font converter is applied to the user name whatever the language.
        mm.technomation.mmtext.MyanmarFontConverter.applyToView(getContext(),v.findViewById(R.id.cash_out_user_name),0,true,true);
        amountInput = (EditText) v.findViewById(R.id.cash_out_input_amount);
        successLayout = v.findViewById(R.id.successLayout);
        successAmount = v.findViewById(R.id.txtSuccessAmount);
        successTxId = v.findViewById(R.id.txtSuccessTxId);
        successToMm = v.findViewById(R.id.txtSuccessToMm);

        v.findViewById(R.id.btnBackToMenu).setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                getActivity().onBackPressed();
            }
        });

        amountWatcher.attach(amountInput);
        // Each amount change updates enteredAmount and then the button state, so the cash-out
        // button follows the typed value.
        amountWatcher.setListener(new AmountTextWatcher.OnAmountChangedListener() {
            @Override
            public void onAmountChanged(double amount) {
                enteredAmount = amount;
                updateButtonState();
            }
        });
        amountWrapper = (TextInputLayout) v.findViewById(R.id.cash_out_input_amount_wrapper);
        cashOutButton = (Button) v.findViewById(R.id.cash_out_button);
        // Tapping cash-out tells the listener an action started and then begins verification.
        cashOutButton.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View view) {
                if (listener != null) {
                    listener.onActionStarted();
                }
                startCashOut();
            }
        });
        v.findViewById(R.id.cash_out_cancel_cashout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes the stored pending pin, fee and amount to the cancel call.
                refreshAndConfirm(pin,fee,amount);
            }
        });

        // Home leaves through the activity's back handling, as the back-to-menu button does.
        v.findViewById(R.id.cash_out_home).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().onBackPressed();
            }
        });

        //check if cashout in progress
        checkPendingCashOut(v);
        Analytics.with(getContext()).screen("Action","Cash Exchange Screen",new Properties().putValue("Language", MoneySdk.getLanguage2()));
        return v;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The listener is assigned only when the host implements AccountActionListener.
        if (context instanceof AccountActionListener) {
            listener = (AccountActionListener) context;
        }
    }

    /**
     * Example: typing 20 while disabled sets enteredAmount to 20, enables the button and sets
     * buttonEnabled; clearing to 0 disables it again; further values in the same range return
     * early without touching the button.
     */
    private void updateButtonState() {
        if (enteredAmount > 0) {
            if (buttonEnabled) {
                return;
            }
            cashOutButton.setEnabled(true);
            buttonEnabled = true;
        } else {
            if (!buttonEnabled) {
                return;
            }
            cashOutButton.setEnabled(false);
            buttonEnabled = false;
        }
    }

    /**
     * Clears the amount and shows the form controls again in place of the pending panel; the
     * success layout is not changed.
     */
    private void resetForm() {
        amountInput.setText("");
        getView().findViewById(R.id.cash_out_controls).setVisibility(View.VISIBLE);
        getView().findViewById(R.id.cash_out_pending).setVisibility(View.GONE);
    }

    /**
     * Dialog for a cancel refused with NO_UPDATE_POSSIBLE, showing the PIN and amount of the
     * cash-out that stays pending; its button only closes it.
     */
    public void showCancellationDenied(String pin, BigDecimal amount) {
        StyledAlertDialogBuilder dialogBuilder = new StyledAlertDialogBuilder(getActivity());
        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_cash_out_cancellation_denied, null);
        ((TextView) dialogView.findViewById(R.id.cash_out_cancelled_denied_pin)).setText(pin);
        ((TextView) dialogView.findViewById(R.id.cash_out_cancelled_denied_amount)).setText(CurrencyFormatter.getInstance().format(amount));
        dialogBuilder.setView(dialogView);
        dialogBuilder.setPositiveButton(R.string.app_dismiss, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        dialogBuilder.show();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Bus registration spans onStart to onStop, so onMoneyEvent receives events only while the
        // fragment is started.
        NotificationBusHolder.getBus().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        NotificationBusHolder.getBus().unregister(this);
    }

    /**
     * CASH_OUT_DENIED refreshes the pending panel only when the session reports it restored an
     * active cash-out. CASH_OUT_COMPLETE reads the accepted notification from the event extras
     * under the CASH_OUT_ACCEPTED key and shows the success layout. Other event types are ignored.
     */
    @Subscribe
    public void onMoneyEvent(MoneyEvent event) {
        switch (event.getEvent()) {
            case CASH_OUT_DENIED:
                if(Session.getInstance().restoreActiveCashOut()){
                    restorePendingCashOut(getView());
                }
                break;
            case CASH_OUT_COMPLETE:
                CashOut.Notification.Accepted acceptedNotification = (CashOut.Notification.Accepted)
                        event.getExtras().getParcelable(MoneyNotification.Notification.CASH_OUT_ACCEPTED.toString());
                showSuccess(acceptedNotification.getAmount(),acceptedNotification.getTransactionId());
                break;
        }
    }

}
