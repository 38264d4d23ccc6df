/*
 * Runs a merchant payment in two network steps: first it creates the payment from a scanned or
 * handed-over QR payload, then it either confirms it (success screen, then return to the merchant)
 * or declines it (denial screen). The payload comes from the in-fragment camera scanner, from an
 * activity result, or, when the fragment was not opened from home, straight from the static fields
 * of QRCodes.PendingData. Every branch ends in one of four layouts inside the same root view:
 * scan, confirm, error or success. createResponse holds what the create step returned, and the
 * later confirm and cancel calls rebuild their request from it, so they can only run after a
 * create call has succeeded.
 */
package ie.valdenia.money.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import ie.valdenia.money.MoneyActivity;
import ie.valdenia.money.consumer.R;
import ie.valdenia.money.support.AccountActionListener;
import ie.valdenia.money.support.CurrencyFormatter;
import ie.valdenia.money.support.QRCodes;
import ie.valdenia.money.support.ThrottledClickListener;
import ie.valdenia.money.view.ProgressDialogHelper;
import ie.valdenia.moneysdk.MoneySdk;
import ie.valdenia.moneysdk.Session;
import ie.valdenia.moneysdk.model.Callback;
import ie.valdenia.moneysdk.model.ErrorResponse;
import ie.valdenia.moneysdk.model.MerchantPayment;
import mm.technomation.mmtext.MyanmarFontConverter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

import retrofit.client.Response;

public class MerchantPaymentFragment extends BaseFragment {

    /**
     * Set only when the host activity implements AccountActionListener. The timeout paths check it
     * for null; the other callers use it directly.
     */
    private AccountActionListener errorListener = null;
    private Button scanButton;
    private ZXingScannerView scannerView;
    private View scannerLayout;
    private TextView successMmText;
    /**
     * deepLink is overwritten by every parsed payload and read later by openDeepLink.
     * merchantReference is set only from PendingData or from a PAY_DIRECT_PATTERN match.
     */
    private String deepLink, merchantReference;
    /**
     * Filled by the create call's success callback. denyTransfer and cancelPayment read four
     * fields from it without a null check, so the Confirm and Cancel buttons rely on a create
     * having succeeded first.
     */
    private MerchantPayment.CreateResponse createResponse;
    /**
     * One reference is shared by all three requests. Each request replaces it, and each callback
     * dismisses whichever dialog it currently points to.
     */
    private ProgressDialog progressDialog;
    /**
     * Because the field is static, every instance of this fragment shares it, and it holds the
     * value from the instance attached most recently.
     */
    private static boolean fromHome;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The cast happens only after the instanceof check, so a host without the interface leaves
        // errorListener null rather than throwing.
        if (context instanceof AccountActionListener) {
            errorListener = (AccountActionListener)context;
        }

        // A missing argument bundle or a missing key both give false, which sends the fragment
        // down the PendingData path in onViewCreated.
        if(getArguments() != null) {
            fromHome = getArguments().getBoolean("fromHome", false);
        } else {
            fromHome = false;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_merchant_payment, container, false);

        scanButton = (Button)rootView.findViewById(R.id.btn_scan_qr);
        scanButton.setOnClickListener(scanListener);

        scannerView = (ZXingScannerView)rootView.findViewById(R.id.qr_scanner);
        scannerLayout = rootView.findViewById(R.id.qr_scanner_layout);

        successMmText = (TextView)rootView.findViewById(R.id.txtSuccessToMm);

        // btnHome and btnPaymentCompleteHome both delegate to the activity's back handling. The
        // throttled listener keeps rapid taps from triggering it twice.
        rootView.findViewById(R.id.btnHome).setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                getActivity().onBackPressed();
            }
        });

        rootView.findViewById(R.id.btnPaymentCompleteHome).setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                getActivity().onBackPressed();
            }
        });

        // Retry reopens the camera scanner, which asks for the camera permission again if it is
        // still missing.
        rootView.findViewById(R.id.btnRetry).setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                startScanner();
            }
        });

        // Cancel declines the created payment on the server, which needs createResponse to be set.
        rootView.findViewById(R.id.btnCancel).setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                cancelPayment();
            }
        });

        // Here the activity is closed without opening deepLink. Only the delayed path in
        // scheduleFinish returns through the link.
        rootView.findViewById(R.id.btn_back_to_merchant).setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                getActivity().finish();
            }
        });

        // Despite the listener's name, Confirm calls denyTransfer, which uses
        // cancelMerchantTransfer. On success it shows the success screen.
        rootView.findViewById(R.id.btnConfirm).setOnClickListener(confirmListener);

        // This opt-in is what routes the toolbar up arrow to onOptionsItemSelected below.
        setHasOptionsMenu(true);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Opened from home, the user starts on the scan layout and nothing is requested yet.
        // Otherwise the scan layout is hidden and the payment is created at once from the values
        // that were handed over.
        if(fromHome) {
            view.findViewById(R.id.scan_qr_layout).setVisibility(View.VISIBLE);
        } else {
            view.findViewById(R.id.scan_qr_layout).setVisibility(View.GONE);

            // The pendingValueN fields are mapped by position. For example, pendingValue4 becomes
            // the merchant id and pendingValue3 the amount, matching the argument order of
            // createPayment.
            String merchantId = QRCodes.PendingData.pendingValue4;
            String amount = QRCodes.PendingData.pendingValue3;
            String terminalId = QRCodes.PendingData.pendingValue5;
            deepLink = QRCodes.PendingData.pendingValue6;
            String transId = QRCodes.PendingData.pendingValue7;
            String pin = QRCodes.PendingData.pendingValue10;
            merchantReference = QRCodes.PendingData.pendingValue11;
            createPayment(merchantId, amount, terminalId, deepLink, transId, pin);
            // This runs right after the request is queued, so the host's loading state is cleared
            // while the progress dialog from createPayment is still showing.
            errorListener.setLoading(false);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 0 with RESULT_OK is the only accepted result. The payload is read from the
        // "qrResult" extra.
        if(requestCode == 0 && resultCode == Activity.RESULT_OK) {
            String result = data.getStringExtra("qrResult");
            Pattern payPattern = QRCodes.PAY_PATTERN;
            Matcher payMatcher = payPattern.matcher(result);

            Pattern payDirectPattern = QRCodes.PAY_DIRECT_PATTERN;
            Matcher payDirectMatcher = payDirectPattern.matcher(result);
            String merchantId, amount, terminalId, transId, pin;
            // The direct pattern is tried first, so a payload that matches both patterns is
            // handled as direct and also sets merchantReference. Group 1 is the amount and group 2
            // the merchant id, which swaps their order relative to the createPayment parameters.
            if(payDirectMatcher.matches()) {
                merchantId = payDirectMatcher.group(2);
                amount = payDirectMatcher.group(1);
                terminalId = payDirectMatcher.group(3);
                deepLink = payDirectMatcher.group(4);
                transId = payDirectMatcher.group(5);
                pin = payDirectMatcher.group(6);
                merchantReference = payDirectMatcher.group(7);
            } else if(payMatcher.matches()) {
                merchantId = payMatcher.group(2);
                amount = payMatcher.group(1);
                terminalId = payMatcher.group(3);
                deepLink = payMatcher.group(4);
                transId = payMatcher.group(5);
                pin = payMatcher.group(6);
            } else {
                // A payload that matches neither pattern is dropped with no message to the user.
                return;
            }

            createPayment(merchantId, amount, terminalId, deepLink, transId, pin);
        }
    }

    private void createPayment(String merchantId, String amount, String terminalId, String returnUrl, String transId, String pin) {
        // The dialog appears before the request is queued, and every callback below dismisses it
        // first, even when the fragment has been detached, so it cannot outlive the request.
        progressDialog = ProgressDialogHelper.showProgress(getActivity(), "", getString(R.string.app_loading), true);
        // Storing returnUrl here keeps deepLink in step with the payment, even when a caller
        // passes a value other than the field.
        deepLink = returnUrl;
        MerchantPayment.CreateRequest request = new MerchantPayment.CreateRequest();
        // The format arguments are positional: terminalId, amount, merchantId, pin, returnUrl,
        // transId. Reordering them or the placeholders in ongo_pay_payment_url changes the URL
        // sent to the server.
        request.setUrl(String.format(getString(R.string.ongo_pay_payment_url), terminalId, amount, merchantId, pin, returnUrl, transId));

        Session.getInstance().createMerchantPayment(request, new Callback<MerchantPayment.CreateResponse>() {
            @Override
            public void onResult(MerchantPayment.CreateResponse response) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                // The response is kept before the isAdded check, so it is stored even if the
                // fragment has left its activity.
                createResponse = response;
                // getString and getView need an attached fragment, so a late callback stops here
                // once the UI is gone.
                if (!isAdded()) {
                    return;
                }

                // intValue drops any fraction of the amount. For example, 1500.75 is shown on the
                // confirm screen as formatInteger(1500), while showSuccess later formats the full
                // amount.
                showConfirmPayment(response.getMerchantDisplayName(), response.getAmount().intValue(), response.getTransactionNumber(), response.getMerchantLogo());

                Analytics.with(MerchantPaymentFragment.this.getContext()).track("Started eMerchant Payment", new Properties()
                        .putValue("category", "Transactions")
                        .putValue("status", "success"));
            }

            @Override
            public void onError(ie.valdenia.moneysdk.model.Error error, ErrorResponse errorResponse) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                if (!isAdded()) {
                    return;
                }
                // Each error code maps to a title, a first message and an optional contact line.
                // When the third argument is null, as with INSUFFICIENT_FUNDS, the tappable
                // contact line is hidden. NO_UPDATE_POSSIBLE_FAILED and the default case keep it.
                String analyticsMessage = "";
                switch (error) {
                    case INCOMPLETE_PROFILE: {
                        showError(getString(R.string.app_checking_almost_there), getString(R.string.app_checking_message), null, fromHome);
                        analyticsMessage = "Almost there!";
                        break;
                    }
                    case INSUFFICIENT_FUNDS: {
                        showError(getString(R.string.ongo_pay_insufficient_funds_title), getString(R.string.ongo_pay_insufficient_funds_msg), null, fromHome);
                        analyticsMessage = "Insufficient funds!";
                        break;
                    }
                    case ENTITY_EXPIRED: {
                        showError(getString(R.string.ongo_pay_transaction_expired_title), getString(R.string.ongo_pay_transaction_expired_msg), null, fromHome);
                        analyticsMessage = "Transaction Expired!";
                        break;
                    }
                    case NO_UPDATE_POSSIBLE_SUCCESS: {
                        showError(getString(R.string.ongo_pay_transaction_already_complete_title), getString(R.string.ongo_pay_transaction_already_complete_msg), null, fromHome);
                        analyticsMessage = "Transaction Already Complete!";
                        break;
                    }
                    case NO_UPDATE_POSSIBLE_FAILED: {
                        showError(getString(R.string.ongo_pay_transaction_denied_title), getString(R.string.ongo_pay_transaction_denied_msg), getString(R.string.ongo_pay_payment_error_msg_2), fromHome);
                        analyticsMessage = "Transaction Denied!";
                        break;
                    }
                    default: {
                        showError(getString(R.string.ongo_pay_payment_error_title_1), getString(R.string.ongo_pay_payment_error_msg_1), getString(R.string.ongo_pay_payment_error_msg_2), fromHome);
                        analyticsMessage = "Something went wrong!";
                        break;
                    }
                }

                // The analytics status is "success" in onResult and the short label chosen in the
                // switch here, under the same event name.
                Analytics.with(MerchantPaymentFragment.this.getContext()).track("Started eMerchant Payment", new Properties()
                        .putValue("category", "Transactions")
                        .putValue("status", analyticsMessage));
            }

            @Override
            public void onTimeout() {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                if (!isAdded()) {
                    return;
                }
                // On timeout the current layout stays as it is. Only the host shows the connection
                // message, and only if it implements the listener.
                if (errorListener != null) {
                    errorListener.showErrorMessage(getString(R.string.app_error_connection));
                }

            }
        });
    }

    private void showConfirmPayment(String merchantName, int amount, String transactionId, String logoUrl) {
        // Switching layouts by visibility: confirm shown, and scan, error, the home/retry row and
        // the back-to-merchant button hidden. This must run after onCreateView, because getView()
        // is dereferenced.
        getView().findViewById(R.id.confirm_payment_layout).setVisibility(View.VISIBLE);

        getView().findViewById(R.id.scan_qr_layout).setVisibility(View.GONE);
        getView().findViewById(R.id.payment_error_layout).setVisibility(View.GONE);
        getView().findViewById(R.id.homeRetryLayout).setVisibility(View.GONE);
        getView().findViewById(R.id.btn_back_to_merchant).setVisibility(View.GONE);

        TextView merchant = (TextView)getView().findViewById(R.id.merchant_name);
        merchant.setText(merchantName);

        TextView amountText = (TextView)getView().findViewById(R.id.amount);
        amountText.setText(CurrencyFormatter.getInstance().formatInteger(amount));

        TextView tid = (TextView)getView().findViewById(R.id.transaction_id);
        tid.setText(transactionId);

        // The logo URL goes through MoneyActivity.appendVersionQuery, so the host must be a
        // MoneyActivity or the cast throws. Picasso is told to skip both its network cache and its
        // memory cache.
        Picasso.with(getContext())
                .load(((MoneyActivity) getContext()).appendVersionQuery(logoUrl))
                .networkPolicy(NetworkPolicy.NO_CACHE)
                .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                .into((ImageView)getView().findViewById(R.id.ongo_pay_merchant_logo));

        errorListener.setLoading(false);
    }

    private void showError(String title, String msg1, String msg2, boolean fromHome) {
        // For the "my" language each non-null text is passed through MyanmarFontConverter before
        // display. Null texts are left null so the visibility checks below still work.
        if (MoneySdk.getLanguage2().equals("my")) {
            if (title != null) {
                title = MyanmarFontConverter.convert(title, 0, true, true);
            }
            if (msg1 != null) {
                msg1 = MyanmarFontConverter.convert(msg1, 0, true, true);
            }
            if (msg2 != null) {
                msg2 = MyanmarFontConverter.convert(msg2, 0, true, true);
            }
        }

        // The error layout replaces confirm and scan, so this can be reached from the scan,
        // pending-data or confirm stages alike.
        getView().findViewById(R.id.payment_error_layout).setVisibility(View.VISIBLE);
        getView().findViewById(R.id.confirm_payment_layout).setVisibility(View.GONE);
        getView().findViewById(R.id.scan_qr_layout).setVisibility(View.GONE);

        ((TextView)getView().findViewById(R.id.error_title)).setText(title);

        // A null message hides its TextView. The same views are reused across errors.
        if (msg1 != null) {
            ((TextView)getView().findViewById(R.id.error_msg_1)).setText(msg1);
        } else {
            getView().findViewById(R.id.error_msg_1).setVisibility(View.GONE);
        }

        // msg2 is rendered as HTML. Tapping it opens the dialer with "tel:" followed by
        // app_contact_us_phone.
        if (msg2 != null) {
            ((TextView) getView().findViewById(R.id.error_msg_2)).setText(Html.fromHtml(msg2));
            getView().findViewById(R.id.error_msg_2).setOnClickListener(new ThrottledClickListener() {
                @Override
                public void onThrottledClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    intent.setData(Uri.parse("tel:" + getString(R.string.app_contact_us_phone)));
                    // With no dialer installed, ActivityNotFoundException is caught and printed,
                    // and the tap does nothing.
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException anfe) {
                        anfe.printStackTrace();
                    }
                }
            });
        } else {
            getView().findViewById(R.id.error_msg_2).setVisibility(View.GONE);
        }

        // From home, the retry/home row lets the user scan again. Otherwise only the button that
        // closes the activity is offered.
        if (fromHome) {
            getView().findViewById(R.id.homeRetryLayout).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.btn_back_to_merchant).setVisibility(View.GONE);
        } else {
            getView().findViewById(R.id.homeRetryLayout).setVisibility(View.GONE);
            getView().findViewById(R.id.btn_back_to_merchant).setVisibility(View.VISIBLE);
        }

        errorListener.setLoading(false);
    }

    private void showSuccess(MerchantPayment.CreateResponse response) {
        // Reached only from the confirm callback, so the confirm layout is the one being replaced.
        getView().findViewById(R.id.confirm_payment_layout).setVisibility(View.GONE);
        getView().findViewById(R.id.successLayout).setVisibility(View.VISIBLE);
        ((TextView)getView().findViewById(R.id.txtSuccessAmount)).setText(CurrencyFormatter.getInstance().format(response.getAmount()));
        // Under "my" the merchant name and transaction number go into two separate texts, and the
        // font converter is applied to the three views after their text is set. Otherwise one
        // string carries both values. Locale.ENGLISH keeps the number formatting the same whatever
        // the device locale.
        if (MoneySdk.getLanguage2().equals("my")) {
            successMmText.setText(String.format(Locale.ENGLISH, getString(R.string.app_transaction_mm_title), response.getMerchantDisplayName()));
            successMmText.setVisibility(View.VISIBLE);

            ((TextView)getView().findViewById(R.id.txtSuccessTxId)).setText(String.format(Locale.ENGLISH, getString(R.string.app_transaction_mm_title_2), response.getTransactionNumber()));

            MyanmarFontConverter.applyToView(getContext(), (View)getView().findViewById(R.id.txtSuccessAmount), 0, true, true);
            MyanmarFontConverter.applyToView(getContext(), (View)getView().findViewById(R.id.txtSuccessTxId), 0, true, true);
            MyanmarFontConverter.applyToView(getContext(), successMmText, 0, true, true);
        } else {
            ((TextView)getView().findViewById(R.id.txtSuccessTxId)).setText(String.format(Locale.ENGLISH, getString(R.string.app_transaction_e_merchant), response.getMerchantDisplayName(), response.getTransactionNumber()));
        }
        // The return to the merchant is queued only after the success screen is filled, so the
        // user sees it for the delay.
        scheduleFinish();
    }

    /**
     * The balance is re-fetched after a confirmed payment, and every outcome is ignored. This only
     * refreshes state held by Session.
     */
    private void refreshAccount() {
        Session.getInstance().fetchBalance(new Callback<Void>() {
            @Override
            public void onResult(Void response) {
            }

            @Override
            public void onError(ie.valdenia.moneysdk.model.Error error, ErrorResponse errorResponse) {
            }

            @Override
            public void onTimeout() {
            }
        });
    }

    private View.OnClickListener confirmListener = new ThrottledClickListener() {
        @Override
        public void onThrottledClick(View view) {
            denyTransfer();
        }
    };

    /**
     * Sends the merchant's amount, merchant id, merchant transaction number and our transaction
     * number exactly as returned by the create call. A null createResponse throws here.
     */
    private void denyTransfer() {
        progressDialog = ProgressDialogHelper.showProgress(getActivity(), "", getString(R.string.app_loading), true);
        MerchantPayment.DenyTransferRequest request = new MerchantPayment.DenyTransferRequest();

        request.setAmount(createResponse.getAmount());
        request.setMerchantId(createResponse.getMerchantId());
        request.setMerchantTransactionNumber(createResponse.getMerchantTransactionNumber());
        request.setTransactionNumber(createResponse.getTransactionNumber());

        // cancelMerchantTransfer is the call whose success counts as a completed payment in this
        // flow.
        Session.getInstance().cancelMerchantTransfer(request, new Callback<Response>() {

            @Override
            public void onResult(Response response) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                // When detached, the balance is still refreshed but the screen and analytics are
                // skipped. When attached, refreshAccount runs after showSuccess.
                if (!isAdded()) {
                    refreshAccount();
                    return;
                }
                showSuccess(createResponse);
                refreshAccount();

                Analytics.with(MerchantPaymentFragment.this.getContext()).track("Finished eMerchant Payment", new Properties()
                        .putValue("category", "Transactions")
                        .putValue("status", "success"));
            }

            @Override
            public void onError(ie.valdenia.moneysdk.model.Error error, ErrorResponse errorResponse) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                if (!isAdded()) {
                    return;
                }
                String analyticsMessage = "";
                // This switch has no NO_UPDATE_POSSIBLE_* cases, so those codes fall to the
                // generic error, which includes the contact line.
                switch (error) {
                    case INCOMPLETE_PROFILE: {
                        showError(getString(R.string.app_checking_almost_there), getString(R.string.app_checking_message), null, fromHome);
                        analyticsMessage = "Almost there!";
                        break;
                    }
                    case INSUFFICIENT_FUNDS: {
                        showError(getString(R.string.ongo_pay_insufficient_funds_title), getString(R.string.ongo_pay_insufficient_funds_msg), null, fromHome);
                        analyticsMessage = "Insufficient funds!";
                        break;
                    }
                    case ENTITY_EXPIRED: {
                        showError(getString(R.string.ongo_pay_transaction_expired_title), getString(R.string.ongo_pay_transaction_expired_msg), null, fromHome);
                        analyticsMessage = "Transaction Expired!";
                        break;
                    }
                    default: {
                        showError(getString(R.string.ongo_pay_payment_error_title_1), getString(R.string.ongo_pay_payment_error_msg_1), getString(R.string.ongo_pay_payment_error_msg_2), fromHome);
                        analyticsMessage = "Something went wrong!";
                        break;
                    }
                }

                Analytics.with(MerchantPaymentFragment.this.getContext()).track("Finished eMerchant Payment", new Properties()
                        .putValue("category", "Transactions")
                        .putValue("status", analyticsMessage));
            }

            @Override
            public void onTimeout() {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                if (!isAdded()) {
                    return;
                }
                if (errorListener != null) {
                    errorListener.showErrorMessage(getString(R.string.app_error_connection));
                }

            }
        });
    }

    /**
     * Builds the same request fields as denyTransfer, but sends them to denyMerchantTransfer.
     */
    private void cancelPayment() {
        progressDialog = ProgressDialogHelper.showProgress(getActivity(), "", getString(R.string.app_loading), true);
        MerchantPayment.DenyTransferRequest request = new MerchantPayment.DenyTransferRequest();

        request.setAmount(createResponse.getAmount());
        request.setMerchantId(createResponse.getMerchantId());
        request.setMerchantTransactionNumber(createResponse.getMerchantTransactionNumber());
        request.setTransactionNumber(createResponse.getTransactionNumber());

        Session.getInstance().denyMerchantTransfer(request, new Callback<Response>() {

            @Override
            public void onResult(Response response) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                if (!isAdded()) {
                    return;
                }

                // A successful decline reuses the error layout with the denied title, which hides
                // the confirm layout and offers retry or back-to-merchant according to fromHome.
                showError(getString(R.string.ongo_pay_payment_denied_title), getString(R.string.ongo_pay_payment_denied_msg), null, fromHome);

                Analytics.with(MerchantPaymentFragment.this.getContext()).track("Canceled E-Merchant Payment", new Properties()
                        .putValue("category", "Transactions")
                        .putValue("status", "success"));
            }

            @Override
            public void onError(ie.valdenia.moneysdk.model.Error error, ErrorResponse errorResponse) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                if (!isAdded()) {
                    return;
                }
                String analyticsMessage = "";

                switch (error) {
                    case INCOMPLETE_PROFILE: {
                        showError(getString(R.string.app_checking_almost_there), getString(R.string.app_checking_message), null, fromHome);
                        analyticsMessage = "Almost there!";
                        break;
                    }
                    case INSUFFICIENT_FUNDS: {
                        showError(getString(R.string.ongo_pay_insufficient_funds_title), getString(R.string.ongo_pay_insufficient_funds_msg), null, fromHome);
                        analyticsMessage = "Insufficient funds!";
                        break;
                    }
                    case ENTITY_EXPIRED: {
                        showError(getString(R.string.ongo_pay_transaction_expired_title), getString(R.string.ongo_pay_transaction_expired_msg), null, fromHome);
                        analyticsMessage = "Transaction Expired!";
                        break;
                    }
                    default: {
                        showError(getString(R.string.ongo_pay_payment_error_title_1), getString(R.string.ongo_pay_payment_error_msg_1), getString(R.string.ongo_pay_payment_error_msg_2), fromHome);
                        analyticsMessage = "Something went wrong!";
                        break;
                    }
                }

                Analytics.with(MerchantPaymentFragment.this.getContext()).track("Canceled E-Merchant Payment", new Properties()
                        .putValue("category", "Transactions")
                        .putValue("status", analyticsMessage));
            }

            @Override
            public void onTimeout() {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                if (!isAdded()) {
                    return;
                }
                if (errorListener != null) {
                    errorListener.showErrorMessage(getString(R.string.app_error_connection));
                }

            }
        });
    }

    /**
     * Returns true only when CAMERA is already granted. Otherwise it starts the asynchronous
     * system request and returns false, so the caller stops and onRequestPermissionsResult resumes
     * later.
     */
    private boolean checkCameraPermission() {
        List<String> permissions = new ArrayList<>();

        if (ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED) {
            permissions.add(Manifest.permission.CAMERA);
        }

        if (!permissions.isEmpty()) {
            // Request code 7 must match the check in onRequestPermissionsResult. The request goes
            // through the activity, so delivery to this fragment's override depends on the host
            // passing the result on.
            ActivityCompat.requestPermissions(getActivity(), permissions.toArray(new String[permissions.size()]), 7);
        } else {
            return true;
        }

        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 7) {
            boolean hasDeniedPermissions = false;
            boolean hasPermanentlyDeniedPermissions = false;

            // shouldShowRequestPermissionRationale returns false after a "don't ask again" denial,
            // which is counted separately from a plain denial. Either kind stops the scanner from
            // starting, and neither shows a message.
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    if (shouldShowRequestPermissionRationale(permissions[i])) {
                        hasDeniedPermissions = true;
                    } else {
                        hasPermanentlyDeniedPermissions = true;
                    }
                }
            }
            // An empty result array, as happens when the dialog is interrupted, counts as no
            // denial. startScanner then checks again and asks again if the permission is still
            // missing.
            if (!hasDeniedPermissions && !hasPermanentlyDeniedPermissions) {
                startScanner();
            }
        }
    }

    private View.OnClickListener scanListener = new ThrottledClickListener() {
        @Override
        public void onThrottledClick(View view) {
            startScanner();
        }
    };

    /**
     * Does nothing visible until the camera permission is held. Once granted, it shows the scanner
     * overlay, limits decoding to QR codes, and installs the handler before starting the camera.
     */
    private void startScanner() {
        if (checkCameraPermission()) {
            scannerLayout.setVisibility(View.VISIBLE);

            ArrayList<BarcodeFormat> formatList = new ArrayList<>();
            formatList.add(BarcodeFormat.QR_CODE);
            scannerView.setFormats(formatList);

            scannerView.setAutoFocus(true);
            scannerView.setResultHandler(new ZXingScannerView.ResultHandler() {
                @Override
                public void handleResult(Result result) {
                    // The camera is stopped and the overlay hidden before parsing, so one scan
                    // yields at most one payment attempt. An unmatched code leaves the overlay
                    // hidden, and the user must press scan again.
                    scannerView.stopCamera();
                    scannerLayout.setVisibility(View.GONE);
                    String s = result.getText();
                    Pattern payPattern = QRCodes.PAY_PATTERN;
                    Matcher payMatcher = payPattern.matcher(s);
                    Pattern payDirectPattern = QRCodes.PAY_DIRECT_PATTERN;
                    Matcher payDirectMatcher = payDirectPattern.matcher(s);

                    String merchantId, amount, terminalId, transId, pin;
                    // The parsing here mirrors onActivityResult: the direct pattern wins and also
                    // fills merchantReference, and in both patterns group 1 is the amount and
                    // group 2 the merchant id.
                    if (payDirectMatcher.matches()) {
                        merchantId = payDirectMatcher.group(2);
                        amount = payDirectMatcher.group(1);
                        terminalId = payDirectMatcher.group(3);
                        deepLink = payDirectMatcher.group(4);
                        transId = payDirectMatcher.group(5);
                        pin = payDirectMatcher.group(6);
                        merchantReference = payDirectMatcher.group(7);
                    } else if (payMatcher.matches()) {
                        merchantId = payMatcher.group(2);
                        amount = payMatcher.group(1);
                        terminalId = payMatcher.group(3);
                        deepLink = payMatcher.group(4);
                        transId = payMatcher.group(5);
                        pin = payMatcher.group(6);
                    } else {
                        return;
                    }
                    createPayment(merchantId, amount, terminalId, deepLink, transId, pin);
                }
            });
            scannerView.startCamera();
            // errorListener is used here without a null check, unlike the timeout paths.
            errorListener.setLoading(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The overlay's visibility records whether scanning was in progress. onPause always stops
        // the camera, and resuming restarts it only in that case.
        if (scannerLayout.getVisibility() == View.VISIBLE) {
            scannerView.startCamera();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Handles the toolbar up arrow, which setHasOptionsMenu enabled. Other items return false
        // so they pass on to other handlers.
        if (id == android.R.id.home) {
            getActivity().onBackPressed();
            return true;
        }
        return false;
    }

    @Override
    public void onPause() {
        super.onPause();
        scannerView.stopCamera();
    }

    private void openDeepLink() {
        Intent i = new Intent(Intent.ACTION_VIEW);
        // deepLink arrives percent-encoded in the QR payload, so it is decoded before parsing. For
        // example, "%3A" becomes ":".
        i.setData(Uri.parse(Uri.decode(deepLink)));
        startActivity(i);
    }

    // After a successful payment, returns to the merchant's link and closes the screen unless opened from home.
    private void scheduleFinish() {
        // new Handler() binds to the calling thread's Looper, and the Runnable holds a reference
        // to this fragment until it runs.
        Handler handler = new Handler();

        handler.postDelayed(new Runnable() {

          @Override
          public void run() {

            // After the 5000 ms delay, nothing happens if the fragment has been detached. fromHome
            // is read at run time, so opening from home suppresses both the link and the finish.
            if (getActivity() != null && !fromHome) {
              openDeepLink();
              getActivity().finish();
            }
          }

        }, 5000);
    }
}
