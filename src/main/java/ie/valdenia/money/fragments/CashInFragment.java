/*
 * An Android fragment that walks a user through a cash-in: a typed amount enables a button, a
 * confirmation dialog submits the amount through the Session singleton, and a pending panel then
 * shows the PIN, amount, expiry, new balance and a QR code. When it is created it asks the Session
 * whether a cash-in is already pending and, if so, shows that pending panel at once. From the
 * pending panel the user can cancel the cash-in through refresh, which returns to the entry form
 * or shows a refusal dialog. A CASH_IN_COMPLETE event from the notification bus replaces the form
 * with a success panel. All requests share the single progressDialog field, and showPending caches
 * the pin and amount that showCancelDenied later shows.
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

import ie.valdenia.money.consumer.R;
import ie.valdenia.money.support.AccountActionListener;
import ie.valdenia.money.support.AmountTextWatcher;
import ie.valdenia.money.support.CurrencyFormatter;
import ie.valdenia.money.support.DialogHelper;
import ie.valdenia.money.support.LocationTracker;
import ie.valdenia.money.support.MoneyEvent;
import ie.valdenia.money.support.QRCodes;
import ie.valdenia.money.support.ThrottledClickListener;
import ie.valdenia.money.support.ThrottledDialogClickListener;
import ie.valdenia.money.view.ProgressDialogHelper;
import ie.valdenia.money.view.StyledAlertDialogBuilder;
import ie.valdenia.moneysdk.AccountData;
import ie.valdenia.moneysdk.MoneySdk;
import ie.valdenia.moneysdk.Session;
import ie.valdenia.moneysdk.model.Callback;
import ie.valdenia.moneysdk.model.CashIn;
import ie.valdenia.moneysdk.model.ErrorResponse;
import ie.valdenia.moneysdk.notification.MoneyNotification;
import ie.valdenia.moneysdk.notification.NotificationBusHolder;
import ie.valdenia.moneysdk.qrcode.QRCodeEncoder;

import java.math.BigDecimal;
import java.util.Locale;

public class CashInFragment extends BaseFragment {

    private TextView amountText;

    private TextView txIdText;
    private View successLayout;
    private TextView mmText;

    /**
     * Set in onAttach only when the host implements AccountActionListener, so it can stay null and
     * every use checks it first.
     */
    private AccountActionListener listener = null;

    private AmountTextWatcher amountWatcher = new AmountTextWatcher();

    private TextInputLayout inputLayout;
    private EditText amountInput = null;
    /**
     * Last amount reported by amountWatcher; it starts at 0, which keeps the cash-in button
     * disabled until a positive amount is typed.
     */
    private double amountValue = 0;
    private Button cashInButton = null;

    /**
     * Mirrors the button's enabled state so updateButtonState calls setEnabled only when the state
     * actually changes.
     */
    private boolean buttonEnabled = false;
    /**
     * Filled by showPending from the Session and read by showCancelDenied; both stay null until a
     * pending cash-in has been shown.
     */
    private String pin;
    private BigDecimal amount;
    /**
     * One progress dialog shared by refresh, fetchPending and confirmCashIn; each of them replaces
     * it, and their callbacks dismiss whichever dialog is current.
     */
    private ProgressDialog progressDialog;

    /**
     * Encodes the cash-out link built from the PIN and amount as a bitmap; showPending checks the
     * result for null before using it.
     */
    private Bitmap buildQrCode(String qrPin, BigDecimal qrAmount) {
        return QRCodeEncoder.encodeToBitmap(QRCodes.cashoutLink(qrPin, qrAmount));
    }

    /**
     * Asks the Session to cancel the pending cash-in behind a spinner; on success the entry form
     * returns, and failures branch by error type below.
     */
    private void refresh() {
        progressDialog = ProgressDialogHelper.showProgress(getActivity(), "", getString(R.string.app_loading), true);
        Session.getInstance().cancelCashIn(new Callback<Void>() {
            @Override
            public void onResult(Void voids) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                resetForm();
            }

            @Override
            public void onError(ie.valdenia.moneysdk.model.Error error, ErrorResponse response) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                switch (error) {
                    // The cancel was refused, so the dialog shows the pending PIN and amount
                    // cached by the last showPending call.
                    case NO_UPDATE_POSSIBLE:
                        showCancelDenied();
                        break;
                    default:
                        if (listener != null) {
                            listener.showError(getString(R.string.app_error_unexpected));
                        }
                        break;
                }
            }

            @Override
            public void onTimeout() {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                if (listener != null) {
                    listener.showError(getString(R.string.app_error_connection));
                }
            }
        });
    }

    /**
     * Takes the view as a parameter because onCreateView calls it before getView() can return the
     * new view. A true result switches to the pending panel, false leaves the entry form, and an
     * error only closes the spinner.
     */
    private void fetchPending(final View view) {
        progressDialog = ProgressDialogHelper.showProgress(getActivity(), "", getString(R.string.app_loading), true);
        Session.getInstance().syncCashIn(new Callback<Boolean>() {
            @Override
            public void onResult(Boolean result) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                // True when a cash-in is pending; showPending reads it from the Session.
                if (result) {
                    showPending(view);
                }
            }

            @Override
            public void onError(ie.valdenia.moneysdk.model.Error error, ErrorResponse response) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }

            @Override
            public void onTimeout() {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                if (listener != null) {
                    listener.showError(getString(R.string.app_error_connection));
                }
            }
        });
    }

    /**
     * Hides the entry controls and fills the success panel with the formatted amount and the
     * transaction id. For the language code "my" it also shows an extra title and a second
     * transaction line, then runs MyanmarFontConverter over the three success text views.
     */
    private void showSuccess(BigDecimal amount, String txId)
    {
        getView().findViewById(R.id.cash_in_new_cash_in_controls).setVisibility(View.GONE);
        amountText.setText(CurrencyFormatter.getInstance().format(amount));
        txIdText.setText(String.format(getString(R.string.app_transaction_deposited), txId));

        String lang = MoneySdk.getLanguage2();
        successLayout.setVisibility(View.VISIBLE);
        if (lang.equals("my")) {
            mmText.setText(getString(R.string.app_transaction_mm_title2));
            mmText.setVisibility(View.VISIBLE);
            //find txtSuccessTxId and set the text
            TextView txtTxId = getView().findViewById(R.id.txtSuccessTxId);
            txtTxId.setText(String.format(Locale.ENGLISH, getString(R.string.app_transaction_mm_title_4), txId));
            mm.technomation.mmtext.MyanmarFontConverter.applyToView(getContext(), txIdText, 0, true, true);
            mm.technomation.mmtext.MyanmarFontConverter.applyToView(getContext(), amountText, 0, true, true);
            mm.technomation.mmtext.MyanmarFontConverter.applyToView(getContext(), mmText, 0, true, true);


        }
    }

    /**
     * Reads the pending cash-in from the Session, caches pin and amount for showCancelDenied,
     * fills the pending panel and shows it in place of the entry controls.
     */
    private void showPending(final View view) {
        Session session = Session.getInstance();
        pin = session.getCashInPin();
        amount = session.getCashInAmount();

        // Expiry is given in seconds and shown as hours and minutes; for example, 5430 seconds
        // gives hours 1 and minutes (5430 - 3600) / 60 = 30, so "01:30" plus the suffix string,
        // and the leftover seconds are dropped by integer division.
        int totalSecs = session.getCashInExpiresIn();
        int hours = totalSecs / 3600;
        int minutes = (totalSecs - hours * 3600) / 60;
        String timeToExpiration = String.format("%02d:%02d %s", hours, minutes, getString(R.string.cash_out_pending_time));


        ((TextView) view.findViewById(R.id.cash_in_pin)).setText(session.getCashInPin());
        ((TextView) view.findViewById(R.id.cash_in_amount)).setText(CurrencyFormatter.getInstance().format(session.getCashInAmount()));
        ((TextView) view.findViewById(R.id.cash_in_expiration)).setText(timeToExpiration);
        ((TextView) view.findViewById(R.id.cash_in_new_balance)).setText(CurrencyFormatter.getInstance().format(session.getCashInNewBalance()));

        // The QR code is built only for a non-empty PIN; if encoding returns null, the image view
        // keeps whatever it already showed.
        if (pin.length() > 0) {
            Bitmap qrCode = buildQrCode(pin, amount);
            if (qrCode != null) {
                ((ImageView) view.findViewById(R.id.cash_in_qr_code)).setImageBitmap(qrCode);
            }
        }

        view.findViewById(R.id.cash_in_new_cash_in_controls).setVisibility(View.GONE);
        view.findViewById(R.id.cash_in_pending_cash_in).setVisibility(View.VISIBLE);
    }

    /**
     * Informational dialog with a dismiss button that does nothing beyond closing it.
     */
    private void showCancelDenied() {
        StyledAlertDialogBuilder builder = new StyledAlertDialogBuilder(getActivity());

        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_cash_in_cancellation_denied, null);
        ((TextView) view.findViewById(R.id.cash_in_cancelled_denied_pin)).setText(pin);
        ((TextView) view.findViewById(R.id.cash_in_cancelled_denied_amount)).setText(CurrencyFormatter.getInstance().format(amount));
        builder.setView(view);
        builder.setPositiveButton(R.string.app_dismiss, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // ignore
            }
        });
        builder.show();
    }

    private void clearError() {
        inputLayout.setError(null);
    }

    /**
     * Clears the amount field and swaps back from the pending panel to the entry controls after a
     * successful cancel.
     */
    private void resetForm() {
        amountInput.setText("");
        getView().findViewById(R.id.cash_in_new_cash_in_controls).setVisibility(View.VISIBLE);
        getView().findViewById(R.id.cash_in_pending_cash_in).setVisibility(View.GONE);
    }

    /**
     * Enables the button for any positive amount and disables it otherwise; for example, 12.5
     * enables it and 0 disables it.
     */
    private void updateButtonState() {
        if (amountValue > 0) {
            if (!buttonEnabled) {
                cashInButton.setEnabled(true);
                buttonEnabled = true;
            }
        } else {
            if (buttonEnabled) {
                cashInButton.setEnabled(false);
                buttonEnabled = false;
            }
        }
    }

    /**
     * Expects the caller to have shown progressDialog already, as confirmCashIn does. On success,
     * showPending reads the new pending cash-in from the Session.
     */
    private void submitCashIn() {
        Session.getInstance().requestCashIn(
                new BigDecimal(amountValue),
                new Callback<CashIn.Response>() {
                    @Override
                    public void onResult(CashIn.Response response) {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        showPending(getView());
                    }

                    @Override
                    public void onError(ie.valdenia.moneysdk.model.Error error, ErrorResponse response) {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        switch (error) {
                            // A below-minimum amount is shown inline on the input field, and
                            // clearError removes it before the next attempt.
                            case MIN_AMOUNT_THRESHOLD:
                                inputLayout.setError(getString(R.string.cash_in_min_amount_threshold));
                                break;
                            // Maximum amount, daily limit and transaction count refusals each open
                            // a denial dialog with its own message.
                            case MAX_AMOUNT_THRESHOLD:
                                DialogHelper.showError(getContext(), getString(R.string.app_error_transaction_denied), getString(R.string.app_error_max_amount_exceeds));
                                break;
                            case MAX_AMOUNT_PER_DAY_THRESHOLD:
                                DialogHelper.showError(getContext(), getString(R.string.app_error_transaction_denied), getString(R.string.app_error_max_amount_per_day));
                                break;
                            case MAX_TRANSACTIONS_THRESHOLD:
                                DialogHelper.showError(getContext(), getString(R.string.app_error_transaction_denied), getString(R.string.app_error_max_transaction_exceeds));
                                break;
                            default:
                                if (listener != null) {
                                    listener.showError(getString(R.string.app_error_unexpected));
                                }
                                break;
                        }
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
                }
        );
    }

    /**
     * Shows the amount exactly as typed in the field, not formatted, and asks the user to confirm
     * or cancel.
     */
    private void confirmCashIn() {
        StyledAlertDialogBuilder builder = new StyledAlertDialogBuilder(getActivity());

        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_cash_in_confirm, null);
        ((TextView) view.findViewById(R.id.cash_in_dialog_amount)).setText(amountInput.getText().toString());
        builder.setView(view);
        // The throttled listener guards against repeated taps; the dialog is closed and the
        // spinner shown before the request starts, so submitCashIn always finds a dialog to
        // dismiss.
        builder.setPositiveButton(R.string.app_confirm, new ThrottledDialogClickListener() {
            @Override
            public void onThrottledClick(DialogInterface dialog) {
                dialog.dismiss();
                progressDialog = ProgressDialogHelper.showProgress(getActivity(), "", getString(R.string.app_loading), true);
                submitCashIn();
            }
        });
        // Cancelling only records an analytics event; the form keeps its amount.
        builder.setNegativeButton(R.string.app_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Analytics.with(getContext()).track("Canceled Cash In", new com.segment.analytics.Properties().putValue("category", "Transactions").putValue("amount", amountValue));
            }
        });
        // The back key and outside taps cannot close the dialog, so one of its two buttons always
        // handles the outcome.
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * Called before onCreateView, so listener is already known when the view's click handlers and
     * request callbacks run.
     */
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof AccountActionListener) {
            listener = (AccountActionListener) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View view = inflater.inflate(R.layout.fragment_cash_in, container, false);
        // Loads the user's data from the Session to show their full name, then runs the Myanmar
        // font converter over that name view.
        AccountData data = Session.getInstance().getUserData();
        ((TextView) view.findViewById(R.id.cash_in_name)).setText(data.getFullName());
        mm.technomation.mmtext.MyanmarFontConverter.applyToView(getContext(), view.findViewById(R.id.cash_in_name), 0, true, true);
        amountInput = (EditText) view.findViewById(R.id.cash_in_input_amount);

        //init view
        successLayout = view.findViewById(R.id.successLayout);
        amountText = (TextView) view.findViewById(R.id.txtSuccessAmount);
        txIdText = (TextView) view.findViewById(R.id.txtSuccessTxId);
        mmText = (TextView) view.findViewById(R.id.txtSuccessToMm);
        Button btnSuccessDone = view.findViewById(R.id.btnBackToMenu);
        btnSuccessDone.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                getActivity().onBackPressed();
            }
        });

        // The watcher reports each parsed amount, which is stored and then used to update the
        // button's state.
        amountWatcher.attach(amountInput);
        amountWatcher.setListener(new AmountTextWatcher.OnAmountChangedListener() {
            @Override
            public void onAmountChanged(double amount) {
                amountValue = amount;
                updateButtonState();
            }
        });

        inputLayout = (TextInputLayout) view.findViewById(R.id.cash_in_input_amount_wrapper);
        cashInButton = (Button) view.findViewById(R.id.cash_in_button);
        // Before the confirmation dialog opens, it records an analytics event and a named
        // location, tells the host that an action started, and clears any earlier inline error.
        cashInButton.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                Analytics.with(getContext()).track("Started Cash In", new com.segment.analytics.Properties().putValue("category", "Transactions").putValue("amount", amountValue));
                LocationTracker.create(getContext()).trackNamedLoginLocation("Started Cash In from Location");
                if (listener != null) {
                    listener.onActionStarted();
                }
                clearError();
                confirmCashIn();
            }
        });

        // Both the home button and the success panel's done button leave the screen through the
        // activity's back handling.
        view.findViewById(R.id.cash_in_pending_home).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        // The cancel button on the pending panel starts the server-side cancellation in refresh.
        view.findViewById(R.id.cash_in_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refresh();
            }
        });

        // Runs after every view and listener is wired, so a pending cash-in found on the server
        // can replace the entry form right away.
        fetchPending(view);
        Analytics.with(getContext()).screen("Action", "Cash Exchange Screen", new com.segment.analytics.Properties().putValue("Language", MoneySdk.getLanguage2()));
        return view;
    }

    /**
     * If a scanned QR code left CASHIN_DETAIL data behind, it fills the amount from pendingValue3
     * and resets the action to NONE so it applies only once.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (QRCodes.PendingData.action == QRCodes.Action.CASHIN_DETAIL) {
            amountInput.setText(QRCodes.PendingData.pendingValue3);
            QRCodes.PendingData.action = QRCodes.Action.NONE;
        }
    }

    /**
     * The bus is registered only between onStart and onStop, so completion events reach
     * onMoneyEvent only while the fragment is started.
     */
    @Override
    public void onStart() {
        super.onStart();
        NotificationBusHolder.getBus().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        NotificationBusHolder.getBus().unregister(this);
    }

    /**
     * Only CASH_IN_COMPLETE is handled. Its payload is the parcelable stored in the event extras
     * under the notification name, and showSuccess runs on the UI thread because it changes views.
     */
    @com.squareup.otto.Subscribe
    public void onMoneyEvent(final MoneyEvent event) {
        switch (event.getEvent()) {
            case CASH_IN_COMPLETE:
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        CashIn.Notification.Complete complete = event.getExtras().getParcelable(MoneyNotification.Notification.CASH_IN_COMPLETE.toString());
                        showSuccess(complete.getAmount(), complete.getTransactionId());
                    }
                });

                break;
        }
    }
}
