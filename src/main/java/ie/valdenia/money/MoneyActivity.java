/*
 * Turns money notifications into dialogs and runs the server calls those dialogs start, as an
 * abstract base activity that concrete screens extend. Notifications reach handleNotification in
 * two ways: pushes posted on the notification bus to busSubscriber, and stored ones drained by
 * showHome, whose dialogListener calls showHome again when a dialog that received it is closed, so
 * queued items appear one at a time. Follow-up requests go through the Session singleton and share
 * the single progressDialog2 field. The class also copies device contacts into local storage
 * through a CursorLoader and ContactsSyncTask, and ties the session and bus subscription to the
 * lifecycle callbacks.
 */
package ie.valdenia.money;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.facebook.appevents.AppEventsLogger;
import com.taltero.sdk.Radar;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;
import com.segment.analytics.Traits;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;

import ie.valdenia.money.consumer.R;
import ie.valdenia.money.support.AccountActionListener;
import ie.valdenia.money.support.AlmostThereDialog;
import ie.valdenia.money.support.ConfirmListener;
import ie.valdenia.money.support.CurrencyFormatter;
import ie.valdenia.money.support.DialogHelper;
import ie.valdenia.money.support.LocationTracker;
import ie.valdenia.money.support.MoneyEvent;
import ie.valdenia.money.support.RewardDetailCallbacks;
import ie.valdenia.money.support.ThrottledClickListener;
import ie.valdenia.money.view.ProgressDialogHelper;
import ie.valdenia.money.view.StyledAlertDialogBuilder;
import ie.valdenia.moneysdk.AccountData;
import ie.valdenia.moneysdk.MoneySdk;
import ie.valdenia.moneysdk.Session;
import ie.valdenia.moneysdk.model.Callback;
import ie.valdenia.moneysdk.model.CashIn;
import ie.valdenia.moneysdk.model.CashOut;
import ie.valdenia.moneysdk.model.DistributorPayment;
import ie.valdenia.moneysdk.model.Error;
import ie.valdenia.moneysdk.model.ErrorResponse;
import ie.valdenia.moneysdk.model.GenericNotification;
import ie.valdenia.moneysdk.model.Incentive;
import ie.valdenia.moneysdk.model.MerchantPayment;
import ie.valdenia.moneysdk.model.Payment;
import ie.valdenia.moneysdk.model.Payroll;
import ie.valdenia.moneysdk.model.Reward;
import ie.valdenia.moneysdk.model.Transfer;
import ie.valdenia.moneysdk.model.UserRewardResponse;
import ie.valdenia.moneysdk.notification.MoneyNotification;
import ie.valdenia.moneysdk.notification.NotificationBusHolder;
import ie.valdenia.moneysdk.storage.Contact;
import ie.valdenia.moneysdk.storage.TempContact;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import retrofit.client.Response;

/**
 * Concrete screens inherit the notification dialogs, session checks and contact loading from this
 * class. The loader callbacks it implements serve the single contacts loader started with id 0
 * from loadContacts.
 */
public abstract class MoneyActivity extends BillPayActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Lets a hosted screen show or hide its own loading indicator. Each call site checks for null
     * first, so nothing happens until setLoadingHandler has been called. The airtime bonus dialog
     * calls setLoadingVisible(true), the payroll dialog calls showLoading, both reward dialogs
     * call hideLoading, and confirmAirtimeBonus calls setLoadingVisible(false) when no incentive
     * is returned.
     */
    public interface LoadingHandler{
        void showLoading();
        void setLoadingVisible(boolean isVisible);
        void hideLoading();
    }

    /**
     * Columns requested by onCreateLoader. ContactsSyncTask reads _ID, DISPLAY_NAME_PRIMARY and
     * PHOTO_THUMBNAIL_URI from each row by column name, so renaming or removing any of those here
     * breaks the sync. The annotation silences the lint check about inlined API constants for
     * these columns.
     */
    @SuppressLint("InlinedApi")
    private static final String[] CONTACT_PROJECTION = new String[]{
            Contacts._ID,
            Contacts.LOOKUP_KEY,
            Contacts.DISPLAY_NAME_PRIMARY,
            Contacts.PHOTO_THUMBNAIL_URI,
    };

    /**
     * One progress dialog reference shared by every asynchronous flow in the class. Each flow
     * assigns a fresh dialog before its request, and each callback dismisses whatever the field
     * points to at that moment. If two flows overlap, the second assignment replaces the first
     * reference. Some callbacks also check isShowing and others only check for null.
     */
    private ProgressDialog progressDialog2;
    private LoadingHandler loadingHandler;
    /**
     * Used only by the Try it now button of the reward offer dialog to open a transaction screen.
     * That button dereferences it without a null check, so a hosting screen must call
     * setTransactionHandler before such an offer can be shown.
     */
    private AccountActionListener transactionHandler;
    /**
     * Used only when a reward claim is accepted and its detail loads. It is called without a null
     * check, so setRewardHandler must be called before a reward claim notification arrives.
     */
    private RewardDetailCallbacks rewardHandler;

    Object busSubscriber = new Object() {

        // Any Error posted on the bus closes the session and sends the user to the login screen.
        // The error value itself is not inspected.
        @Subscribe
        public void onError(Error error) {
            returnToLoginOnInvalidClient();
        }

        @Subscribe
        public void onPushNotification(final MoneyNotification notification) {
            // The bus delivers events on the thread that posted them, so this handler moves to the
            // UI thread before any dialog is built. The listener passed is null, so a dialog
            // opened by a push does not continue the stored-notification chain that showHome
            // drives.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    handleNotification(notification, null);
                }
            });
        }
    };

    /**
     * Registered in onStart and unregistered in onStop, so it is active only while the activity is
     * visible. When a location provider is switched off, it opens the screen that asks the user to
     * turn location back on.
     */
    private BroadcastReceiver locationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // String.matches treats the constant as a regular expression. Its dots match any
            // character, so the exact action string still matches. The receiver is registered with
            // a filter for this single action only.
            if (intent.getAction().matches(LocationManager.PROVIDERS_CHANGED_ACTION)) {
                if (!isLocationEnabled()) {
                    startActivity(new Intent(MoneyActivity.this, TurnOnLocationServiceActivity.class));
                }
            }
        }
    };

    /**
     * Shown for the three first-transaction incentive notifications. The type picks the first
     * description line, and the second line shows the incentive amount formatted as currency.
     * Claiming does not use the incentive passed in here: confirmAirtimeBonus fetches the current
     * incentives from the server. This dialog does not take the ConfirmListener, so closing it
     * does not call showHome.
     */
    private void showAirtimeBonusDialog(AirtimeBonusType airtimeBonusType, Incentive.Notification.Complete complete) {

        if (loadingHandler != null) {
            loadingHandler.setLoadingVisible(true);
        }

        StyledAlertDialogBuilder builder = new StyledAlertDialogBuilder(this);
        final View view = getLayoutInflater().inflate(R.layout.dialog_airtime_consumer_claim_bonus, null);

        // The switch has one case for each of the three AirtimeBonusType values, so the first
        // description line is always replaced.
        switch(airtimeBonusType) {
            case AIRTIME_BONUS_CONSUMER:
                ((TextView) view.findViewById(R.id.airtime_bonus_descr_1))
                        .setText(getString(R.string.airtime_bonus_consumer_complete_cash_in));
                break;
            case AIRTIME_BONUS_CONSUMER_MERCHANT_1:
                ((TextView) view.findViewById(R.id.airtime_bonus_descr_1))
                        .setText(getString(R.string.airtime_bonus_consumer_merchant_payment_1));
                break;
            case AIRTIME_BONUS_CONSUMER_MERCHANT_2:
                ((TextView) view.findViewById(R.id.airtime_bonus_descr_1))
                        .setText(getString(R.string.airtime_bonus_consumer_merchant_payment_2));
                break;

        }
        ((TextView) view.findViewById(R.id.airtime_bonus_descr_2))
                .setText(String.format(getString(R.string.airtime_bonus_airtime), CurrencyFormatter.getInstance()
                        .format(complete.getIncentiveAmount())));

        builder.setView(view);
        // Starts the confirmation flow. The bonus description dialog closes first, and
        // confirmAirtimeBonus then shows its own progress dialog and a second confirmation dialog.
        builder.setPositiveButton(getString(R.string.app_claim_bonus), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                confirmAirtimeBonus();
            }
        });
        builder.setNegativeButton(R.string.app_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {}
        });
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * Sends the claim for one incentive and reports the outcome. The request copies four fields
     * from the incentive: the amount, the incentive id, the type and the user incentive id. Every
     * callback branch dismisses the shared progress dialog before showing its result.
     */
    private void claimIncentive(final Incentive incentive) {

        progressDialog2 = ProgressDialogHelper.showProgress(MoneyActivity.this, "",
                getString(R.string.app_loading), true);

        Incentive.ClaimRequest claimRequest = new Incentive.ClaimRequest();
        claimRequest.setIncentiveAmount(incentive.getIncentiveAmount());
        claimRequest.setIncentiveId(incentive.getIncentiveId());
        claimRequest.setIncentiveType(incentive.getIncentiveType());
        claimRequest.setUserIncentiveId(incentive.getUserIncentiveId());

        Session.getInstance().claimIncentive(claimRequest, new Callback<Incentive.ClaimResponse>() {
            @Override
            public void onResult(Incentive.ClaimResponse data) {
                if (progressDialog2 != null && progressDialog2.isShowing()) {
                    progressDialog2.dismiss();
                }

                // intValue drops any fractional part. For example, an incentive amount of 1500.75
                // is shown as 1500 by formatInteger in the completion dialog.
                showIncentiveComplete(incentive.getIncentiveAmount().intValue());
            }

            @Override
            public void onError(Error error, ErrorResponse errorResponse) {
                if (progressDialog2 != null && progressDialog2.isShowing()) {
                    progressDialog2.dismiss();
                }
                // Maps the claim error to a message. INCOMPLETE_PROFILE and ENTITY_NOT_FOUND show
                // snackbars. ATTEMPTS_EXCEEDED shows a plain error dialog. Every other error shows
                // a dialog built by showContactError with a generic top-up error description.
                switch(error) {
                    case INCOMPLETE_PROFILE:
                        showErrorSnackbar(getString(R.string.airtime_bonus_mno_not_associated));
                        break;
                    case ENTITY_NOT_FOUND:
                        showErrorSnackbar(getString(R.string.airtime_bonus_not_exist));
                        break;
                    case ATTEMPTS_EXCEEDED:
                        DialogHelper.showError(MoneyActivity.this,
                                getString(R.string.airtime_top_up_error), getString(R.string.airtime_attempt_exceed));
                        break;
                    default:
                        DialogHelper.showContactError(MoneyActivity.this,
                                getString(R.string.airtime_top_up_error), getString(R.string.airtime_error_description2));
                        break;
                }
            }

            @Override
            public void onTimeout() {
                if (progressDialog2 != null && progressDialog2.isShowing()) {
                    progressDialog2.dismiss();
                }
                showErrorSnackbar(getString(R.string.app_error_connection));
            }
        });
    }

    /**
     * Shows one payroll transfer in a dialog built from a single MOBComplete payload. The payroll
     * amount and the transfer amount are shown as separate formatted values, next to the new
     * balance, the message text and the payment type. Dismissing it does nothing else, and no
     * listener is taken.
     */
    private void showMobTransferredDialog(Payment.Notification.MOBComplete message) {

        StyledAlertDialogBuilder builder = new StyledAlertDialogBuilder(this);
        final View view = getLayoutInflater().inflate(R.layout.dialog_mob_money_transferred, null);

        ((TextView) view.findViewById(R.id.sender)).setText(message.getRequester());
        ((TextView) view.findViewById(R.id.transaction_id)).setText(message.getTransactionGroupNumber());
        ((TextView) view.findViewById(R.id.amount)).setText(CurrencyFormatter.getInstance().format(message.getPayrollAmount()));
        ((TextView) view.findViewById(R.id.mob_amount)).setText(CurrencyFormatter.getInstance().format(message.getTransferAmount()));
        ((TextView) view.findViewById(R.id.new_balance)).setText(CurrencyFormatter.getInstance().format(message.getNewBalance()));
        ((TextView) view.findViewById(R.id.message)).setText(message.getMessage());
        ((TextView) view.findViewById(R.id.payment_type)).setText(message.getPaymentType());

        builder.setView(view);
        builder.setPositiveButton(R.string.app_dismiss, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) { }
        });
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * Calls showLoading on the hosted screen before the dialog opens. The dismiss button does
     * nothing else, so this method never hides the indicator itself.
     */
    private void showPayrollReceivedDialog(Payroll.Notification.Complete message) {

        if (loadingHandler != null) {
            loadingHandler.showLoading();
        }

        StyledAlertDialogBuilder builder = new StyledAlertDialogBuilder(this);
        final View view = getLayoutInflater().inflate(R.layout.dialog_payroll_payment_received, null);

        ((TextView) view.findViewById(R.id.payroll_sender)).setText(message.getRequester());
        ((TextView) view.findViewById(R.id.payroll_transaction_id)).setText(message.getTransactionGroupNumber());
        ((TextView) view.findViewById(R.id.payroll_amount)).setText(CurrencyFormatter.getInstance().format(message.getAmount()));
        ((TextView) view.findViewById(R.id.payroll_new_balance)).setText(CurrencyFormatter.getInstance().format(message.getNewBalance()));

        builder.setView(view);
        builder.setPositiveButton(R.string.app_dismiss, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) { }
        });
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * The accept and dismiss buttons belong to the inflated layout, not to the builder. Their
     * click handlers therefore need the AlertDialog that builder.show() returns to close it, which
     * is why show runs before the listeners are attached.
     */
    private void showRewardClaimDialog(final Reward.Notification.Claim message) {

        StyledAlertDialogBuilder builder = new StyledAlertDialogBuilder(this);
        final View view = getLayoutInflater().inflate(R.layout.dialog_reward_claim_received, null);

        if (loadingHandler != null) {
            loadingHandler.hideLoading();
        }
        // A language code of exactly "en" selects the English summary. Any other value selects the
        // Burmese summary. The same rule is repeated in the offer dialog and the distributor
        // dialogs.
        if (MoneySdk.getLanguage2().equals("en")) {
            ((TextView) view.findViewById(R.id.reward_summary)).setText(message.getEnglishSummary());
        } else {
            ((TextView) view.findViewById(R.id.reward_summary)).setText(message.getBurmeseSummary());
        }

        builder.setView(view);
        builder.setCancelable(false);
        final AlertDialog dialog = builder.show();

        view.findViewById(R.id.btn_dismiss).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        view.findViewById(R.id.btn_accept).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();

                progressDialog2 = ProgressDialogHelper.showProgress(MoneyActivity.this, "",
                        getString(R.string.app_loading), true);
                // Fetches the reward detail by its user reward id. A BUSINESS_COUPON reward is
                // passed to onRewardOpened, and every other reward type goes to onRewardClaimed.
                Session.getInstance().getUserRewardDetail(message.getUserRewardId(),
                        new Callback<UserRewardResponse.UserRewardDetail>() {
                    @Override
                    public void onResult(UserRewardResponse.UserRewardDetail userReward) {
                        if (progressDialog2 != null && progressDialog2.isShowing()) {
                            progressDialog2.dismiss();
                        }

                        if (userReward.getRewardType() == UserRewardResponse.RewardType.BUSINESS_COUPON) {
                            rewardHandler.onRewardOpened(userReward);
                        } else {
                            rewardHandler.onRewardClaimed(userReward);
                        }
                    }

                    @Override
                    public void onError(Error error, ErrorResponse errorResponse) {
                        if (progressDialog2 != null && progressDialog2.isShowing()) {
                            progressDialog2.dismiss();
                        }
                        // DATA_NOT_FOUND is treated as an expired reward and shown as an error
                        // dialog. Every other error shows the generic unexpected-error snackbar.
                        switch (error) {
                            case DATA_NOT_FOUND:
                                DialogHelper.showError(MoneyActivity.this,
                                        getString(R.string.reward_expired_title),
                                        getString(R.string.reward_expired_message));
                                break;
                            default:
                                showErrorSnackbar(getString(R.string.app_error_unexpected));
                                break;
                        }
                    }

                    @Override
                    public void onTimeout() {
                        if (progressDialog2 != null && progressDialog2.isShowing()) {
                            progressDialog2.dismiss();
                        }
                        showErrorSnackbar(getString(R.string.app_error_connection));
                    }
                });
            }
        });
    }

    /**
     * Shows a reward offer. Not now only closes the dialog. Try it now opens the screen for the
     * offer's transaction type, but only for a verified account.
     */
    private void showRewardOfferDialog(final Reward.Notification.Offer message) {

        StyledAlertDialogBuilder builder = new StyledAlertDialogBuilder(this);
        final View view = getLayoutInflater().inflate(R.layout.dialog_reward_offer_received, null);

        if (loadingHandler != null) {
            loadingHandler.hideLoading();
        }
        if (MoneySdk.getLanguage2().equals("en")) {
            ((TextView) view.findViewById(R.id.reward_summary)).setText(message.getEnglishSummary());
        } else {
            ((TextView) view.findViewById(R.id.reward_summary)).setText(message.getBurmeseSummary());
        }

        builder.setView(view);
        builder.setCancelable(false);
        final AlertDialog dialog = builder.show();

        view.findViewById(R.id.btn_not_now).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        view.findViewById(R.id.btn_try_it_now).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();

                // The verified flag is read from the cached user data with no refresh. This
                // differs from the distributor and merchant flows, which refresh the account when
                // the cached flag is false.
                AccountData accountData = Session.getInstance().getUserData();
                if (accountData.isVerified()) {
                    // Four transaction types open a screen through transactionHandler, and
                    // DISTRIBUTOR_PAYMENT only shows an information dialog. A transaction type not
                    // listed in these cases does nothing after the dialog closes.
                    switch (message.getTransactionType()) {
                        case AIR_TIME_TOPUP:
                            transactionHandler.openAirtimeTopUp();
                            break;
                        case CASH_IN:
                            transactionHandler.openCashIn();
                            break;
                        case PEER_TRANSFER:
                            transactionHandler.openPeerTransfer();
                            break;
                        case E_MERCHANT_PAYMENT:
                            transactionHandler.openMerchantPayment(true);
                            break;
                        case DISTRIBUTOR_PAYMENT:
                            DialogHelper.showSuccessWithDismiss(MoneyActivity.this,
                                getString(R.string.reward_merchant_invoice_title),
                                getString(R.string.reward_merchant_invoice_msg));
                            break;
                        case SERVICE_PROVIDER_PAYMENT:
                            transactionHandler.openServiceProviderPayment();
                            break;
                    }
                } else {
                    AlmostThereDialog.showAlmostThere(MoneyActivity.this);
                }
            }
        });
    }

    /**
     * Pays a distributor request right away. The request sends eid, employeeid and amount through
     * Session.payConsumerOrMerchant. key and refid are not sent; they are only passed to the
     * result dialogs for the logo and the distributor name. The caller does not need to set up a
     * progress dialog, because this method shows its own.
     */
    private void payDistributor(final String key, final String refid, final String eid,
                                final String employeeid, final BigDecimal amount, final ConfirmListener confirmListener) {

        progressDialog2 = ProgressDialogHelper.showProgress(MoneyActivity.this, "",
                getString(R.string.app_loading), true);

        Session.getInstance().payConsumerOrMerchant(eid, employeeid, amount, new Callback<DistributorPayment.Merchant>() {
            @Override
            public void onResult(DistributorPayment.Merchant data) {
                if (progressDialog2 != null) {
                    progressDialog2.dismiss();
                }

                // The completion dialog takes the distributor name, amount, transaction number and
                // custom field from the server response, not from the request. The logo still
                // comes from key.
                showDistributorPaymentComplete(key,
                        data.getDistributorName(), data.getAmount(), data.getTransactionGroupNumber(),
                        data.getCustomField1Label(),
                        data.getCustomField1LabelMm(),
                        data.getCustomField1(),
                        confirmListener);
            }

            @Override
            public void onError(Error error, ErrorResponse errorResponse) {
                if (progressDialog2 != null) {
                    progressDialog2.dismiss();
                }
                // With INSUFFICIENT_FUNDS, the custom field is read from
                // errorResponse.getAdditionalInfo(). For that error, the response and its
                // additional info must both be present, because they are dereferenced without
                // checks. Any other error shows the unexpected-error snackbar.
                switch (error) {
                    case INSUFFICIENT_FUNDS:
                        showDistributorPaymentDenied(key, refid, amount,
                                errorResponse.getAdditionalInfo().getCustomField1Label(),
                                errorResponse.getAdditionalInfo().getCustomField1LabelMm(),
                                errorResponse.getAdditionalInfo().getCustomField1(),
                                confirmListener);
                        break;
                    default:
                        showErrorSnackbar(getString(R.string.app_error_unexpected));
                        break;
                }
            }

            @Override
            public void onTimeout() {
                if (progressDialog2 != null) {
                    progressDialog2.dismiss();
                }
                showErrorSnackbar(getString(R.string.app_error_connection));
            }
        });
    }

    /**
     * Shows a distributor payment request with three choices. Pay now goes to payDistributor, Pay
     * later to sendPaymentConfirmation and Deny to requestMerchantPayment. Each button first
     * requires a verified account. When the cached flag is false, it refreshes the account and
     * checks again before going on, or shows the almost-there dialog.
     */
    private void showDistributorPaymentRequest(
            final String key, final String refid, final String eid,
            final String employeeid,
            final BigDecimal amount, String customField1Label, String customField1LabelMm,
            String customField1, final ConfirmListener confirmListener) {

        StyledAlertDialogBuilder builder = new StyledAlertDialogBuilder(this);
        final View view = getLayoutInflater().inflate(R.layout.dialog_distributor_payment_recipient_request, null);

        // The custom field row is shown only for a non-null, non-empty label. The label is chosen
        // by language, but the value in customField1 is the same in both languages. A null or
        // empty label hides the whole row.
        if (customField1Label != null && !customField1Label.equals("")) {
            view.findViewById(R.id.field1Layout).setVisibility(View.VISIBLE);
            ((TextView) view.findViewById(R.id.textView31)).setText(
                    MoneySdk.getLanguage2().equals("en") ? customField1Label : customField1LabelMm);
            ((TextView) view.findViewById(R.id.textViewField1)).setText(customField1);
        } else {
            view.findViewById(R.id.field1Layout).setVisibility(View.GONE);
        }

        ImageView logo = (ImageView) view.findViewById(R.id.distributor_logo);
        // The logo is loaded only when the URL is non-empty. Otherwise the image view keeps
        // whatever the layout defines.
        if (org.apache.commons.lang3.StringUtils.isNotEmpty(key)) {
            Picasso.with(this).load(key).into(logo);
        }

        ((TextView) view.findViewById(R.id.payment_distributor)).setText(refid);
        ((TextView) view.findViewById(R.id.payment_amount)).setText(CurrencyFormatter.getInstance().format(amount));

        builder.setView(view);
        builder.setCancelable(false);
        final AlertDialog dialog = builder.show();

        view.findViewById(R.id.btn_pay_now).setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View view) {
                // The request dialog closes before any verification or network call. A failure
                // later therefore leaves no way back to this request from this dialog.
                dialog.dismiss();

                AccountData accountData = Session.getInstance().getUserData();
                if (accountData.isVerified()) {
                    payDistributor(key, refid, eid, employeeid, amount, confirmListener);
                } else {
                    // Unverified according to the cached data: the account is refreshed first, and
                    // verification is read again from the refreshed session. For example, a user
                    // verified on the server but stale in the cache pays without seeing the
                    // almost-there dialog. An error or timeout during the refresh only dismisses
                    // the progress dialog, with no message and no listener call.
                    progressDialog2 = ProgressDialogHelper.showProgress(MoneyActivity.this, "",
                                    getString(R.string.app_checking_account_status), true);

                    Session.getInstance().refreshUserAccount(new Callback<Void>() {
                        @Override
                        public void onResult(Void data) {
                            if (progressDialog2 != null && progressDialog2.isShowing()) {
                                progressDialog2.dismiss();
                            }
                            if (Session.getInstance().getUserData().isVerified()) {
                                payDistributor(key, refid, eid, employeeid, amount, confirmListener);
                            } else {
                                AlmostThereDialog.showAlmostThere(MoneyActivity.this);
                            }
                        }

                        @Override
                        public void onError(Error error, ErrorResponse errorResponse) {
                            if (progressDialog2 != null && progressDialog2.isShowing()) {
                                progressDialog2.dismiss();
                            }
                        }

                        @Override
                        public void onTimeout() {
                            if (progressDialog2 != null && progressDialog2.isShowing()) {
                                progressDialog2.dismiss();
                            }
                        }
                    });
                }
            }
        });

        view.findViewById(R.id.btn_pay_later).setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View view) {
                dialog.dismiss();

                AccountData accountData = Session.getInstance().getUserData();
                if (accountData.isVerified()) {

                    // sendPaymentConfirmation does not open a progress dialog itself, but its
                    // callbacks dismiss progressDialog2. The dialog must therefore be assigned
                    // before that call, as it is here and in the refreshed branch.
                    progressDialog2 = ProgressDialog.show(MoneyActivity.this, "",
                            getString(R.string.app_loading), true);
                    // The parameters line up by position: eid becomes wid, employeeid becomes
                    // refid, and key becomes the eid parameter of sendPaymentConfirmation. The
                    // request therefore sends the transaction group number, the employee user id
                    // and the amount.
                    sendPaymentConfirmation(eid, employeeid, amount, key, confirmListener);

                } else {
                    progressDialog2 = ProgressDialogHelper.showProgress(MoneyActivity.this, "",
                            getString(R.string.app_checking_account_status), true);

                    Session.getInstance().refreshUserAccount(new Callback<Void>() {
                        @Override
                        public void onResult(Void data) {
                            if (progressDialog2 != null && progressDialog2.isShowing()) {
                                progressDialog2.dismiss();
                            }
                            if (Session.getInstance().getUserData().isVerified()) {
                                progressDialog2 = ProgressDialog.show(MoneyActivity.this, "",
                                        getString(R.string.app_loading), true);
                                sendPaymentConfirmation(eid, employeeid, amount, key, confirmListener);
                            } else {
                                AlmostThereDialog.showAlmostThere(MoneyActivity.this);
                            }
                        }

                        @Override
                        public void onError(Error error, ErrorResponse errorResponse) {
                            if (progressDialog2 != null && progressDialog2.isShowing()) {
                                progressDialog2.dismiss();
                            }
                        }

                        @Override
                        public void onTimeout() {
                            if (progressDialog2 != null && progressDialog2.isShowing()) {
                                progressDialog2.dismiss();
                            }
                        }
                    });
                }
            }
        });
        view.findViewById(R.id.btn_deny).setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View view) {
                dialog.dismiss();

                AccountData accountData = Session.getInstance().getUserData();
                if (accountData.isVerified()) {
                    // As with Pay later, the progress dialog is opened here because
                    // requestMerchantPayment only dismisses it. Positionally, eid becomes
                    // transactionGroupNumber, employeeid becomes employeeUserId and key becomes
                    // logoUrl.
                    progressDialog2 = ProgressDialog.show(MoneyActivity.this, "",
                            getString(R.string.app_loading), true);
                    requestMerchantPayment(eid, employeeid, amount, key, confirmListener);
                } else {
                    progressDialog2 = ProgressDialogHelper.showProgress(MoneyActivity.this, "",
                            getString(R.string.app_checking_account_status), true);

                    Session.getInstance().refreshUserAccount(new Callback<Void>() {
                        @Override
                        public void onResult(Void data) {
                            if (progressDialog2 != null && progressDialog2.isShowing()) {
                                progressDialog2.dismiss();
                            }
                            if (Session.getInstance().getUserData().isVerified()) {
                                progressDialog2 = ProgressDialog.show(MoneyActivity.this, "",
                                        getString(R.string.app_loading), true);
                                requestMerchantPayment(eid, employeeid, amount, key, confirmListener);
                            } else {
                                AlmostThereDialog.showAlmostThere(MoneyActivity.this);
                            }
                        }

                        @Override
                        public void onError(Error error, ErrorResponse errorResponse) {
                            if (progressDialog2 != null && progressDialog2.isShowing()) {
                                progressDialog2.dismiss();
                            }
                        }

                        @Override
                        public void onTimeout() {
                            if (progressDialog2 != null && progressDialog2.isShowing()) {
                                progressDialog2.dismiss();
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Pays a merchant's request from the recipient side through Session.payOrSettleInvoice(refid,
     * eid, amount), and shows its own progress dialog first. INSUFFICIENT_FUNDS gets its own
     * dialog; every other error shows the unexpected-error snackbar.
     */
    private void submitMerchantPayment(final String key, final String refid,
                                       final String eid, final BigDecimal amount, final ConfirmListener listener) {

        progressDialog2 = ProgressDialogHelper.showProgress(MoneyActivity.this, "",
                getString(R.string.app_loading), true);

        Session.getInstance().payOrSettleInvoice(refid, eid, amount, new Callback<Void>() {
            @Override
            public void onResult(Void data) {
                if (progressDialog2 != null) {
                    progressDialog2.dismiss();
                }
                // The argument order changes here. eid goes into the key parameter of
                // showMerchantRecipientComplete, and key goes into its refid parameter, which is
                // displayed as the customer. Called from showMerchantPaymentReceived, key is the
                // requester's formatted name, so that name is what the dialog shows.
                showMerchantRecipientComplete(eid, key, amount, listener);
            }

            @Override
            public void onError(Error error, ErrorResponse errorResponse) {
                if (progressDialog2 != null) {
                    progressDialog2.dismiss();
                }
                switch (error) {
                    case INSUFFICIENT_FUNDS:
                        // eid goes into the key parameter and is displayed as the transaction id.
                        // key goes into refid and is displayed as the customer.
                        showMerchantRecipientInFunds(eid, key, amount, listener);
                        break;
                    default:
                        showErrorSnackbar(getString(R.string.app_error_unexpected));
                        break;
                }
            }

            @Override
            public void onTimeout() {
                if (progressDialog2 != null) {
                    progressDialog2.dismiss();
                }
                showErrorSnackbar(getString(R.string.app_error_connection));
            }
        });

    }

    /**
     * Shows the sender's formatted name, the amount and the new balance. The dismiss button calls
     * onConfirm, which lets the showHome chain go on to the next stored notification.
     */
    private void showPeerTransferReceived(String requester, String user,
                                          String transactionId, BigDecimal amount,
                                          BigDecimal newBalance, final ConfirmListener confirmListener) {

        StyledAlertDialogBuilder builder = new StyledAlertDialogBuilder(this);
        final View view = getLayoutInflater().inflate(R.layout.dialog_peer_transfer_received, null);

        ((TextView) view.findViewById(R.id.transfer_received_sender)).setText(requester);
        ((TextView) view.findViewById(R.id.transfer_received_amount)).setText(CurrencyFormatter.getInstance().format(amount));
        ((TextView) view.findViewById(R.id.transfer_received_new_balance)).setText(
                CurrencyFormatter.getInstance().format(newBalance));

        builder.setView(view);
        builder.setPositiveButton(R.string.app_dismiss, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (confirmListener != null) {
                    confirmListener.onConfirm();
                }
            }
        });
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * Shows the pin, the agent id and the amount of a refused cash-out. Dismissing it calls
     * onConfirm, not onCancel, so the notification chain continues the same way as after a
     * success.
     */
    private void showCashOutDenied(String pin, String agentId, BigDecimal amount, final ConfirmListener confirmListener) {

        StyledAlertDialogBuilder builder = new StyledAlertDialogBuilder(this);
        final View view = getLayoutInflater().inflate(R.layout.dialog_cash_out_denied, null);

        ((TextView) view.findViewById(R.id.cash_out_denied_pin)).setText(pin);
        ((TextView) view.findViewById(R.id.cash_out_denied_agentid)).setText(agentId);
        ((TextView) view.findViewById(R.id.cash_out_denied_amount)).setText(CurrencyFormatter.getInstance().format(amount));
        builder.setView(view);

        builder.setPositiveButton(R.string.app_dismiss, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (confirmListener != null) {
                    confirmListener.onConfirm();
                }
            }
        });
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * Sends the Deny choice of a distributor request through Session.payDistributor. It opens no
     * progress dialog and relies on the caller to set progressDialog2 first. On success, the deny
     * dialog shows the distributor name from the response, together with the local amount and
     * logo. Every error shows the same unexpected-error snackbar.
     */
    private void requestMerchantPayment(String transactionGroupNumber, String employeeUserId, final BigDecimal amount,
                                        final String logoUrl, final ConfirmListener confirmListener) {

        Session.getInstance().payDistributor(transactionGroupNumber, employeeUserId,
                amount, new Callback<DistributorPayment.Merchant>() {
                    @Override
                    public void onResult(DistributorPayment.Merchant data1) {
                        if (progressDialog2 != null) {
                            progressDialog2.dismiss();
                        }
                        showDistributorPaymentDeny(logoUrl, data1.getDistributorName(), amount,
                                data1.getCustomField1Label(),
                                data1.getCustomField1LabelMm(),
                                data1.getCustomField1(),
                                confirmListener);
                    }

                    @Override
                    public void onError(Error error, ErrorResponse errorResponse) {
                        if (progressDialog2 != null) {
                            progressDialog2.dismiss();
                        }
                        showErrorSnackbar(getString(R.string.app_error_unexpected));
                    }

                    @Override
                    public void onTimeout() {
                        if (progressDialog2 != null) {
                            progressDialog2.dismiss();
                        }
                        showErrorSnackbar(getString(R.string.app_error_connection));
                    }
                }
        );
    }
    /**
     * The insufficient-funds result of payDistributor. refid is the distributor name taken from
     * the original request, and key is the logo URL. The custom field row follows the same show or
     * hide rule as the request dialog.
     */
    private void showDistributorPaymentDenied(
            String key, String refid, BigDecimal amount,
            String customField1Label, String customField1LabelMm,
            String customField1,
            final ConfirmListener confirmListener) {

        StyledAlertDialogBuilder builder = new StyledAlertDialogBuilder(this);
        final View view = getLayoutInflater().inflate(R.layout.dialog_distributor_payment_recipient_denied, null);

        if (customField1Label!=null && !customField1Label.equals("")) {
            view.findViewById(R.id.field1Layout).setVisibility(View.VISIBLE);
            ((TextView) view.findViewById(R.id.textView141)).setText(
                    MoneySdk.getLanguage2().equals("en") ? customField1Label : customField1LabelMm);
            ((TextView) view.findViewById(R.id.textViewField1)).setText(customField1);
        } else {
            view.findViewById(R.id.field1Layout).setVisibility(View.GONE);
        }

        ImageView logo = (ImageView) view.findViewById(R.id.distributor_logo);
        if (org.apache.commons.lang3.StringUtils.isNotEmpty(key)) {
            Picasso.with(this).load(key).into(logo);
        }

        ((TextView) view.findViewById(R.id.payment_distributor)).setText(refid);
        ((TextView) view.findViewById(R.id.payment_amount)).setText(CurrencyFormatter.getInstance().format(amount));

        builder.setView(view);
        builder.setPositiveButton(R.string.app_dismiss, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (confirmListener != null) {
                    confirmListener.onConfirm();
                }
            }
        });
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * Shown after payDistributor succeeds, with the distributor name, amount and transaction id
     * from the server response.
     */
    private void showDistributorPaymentComplete(
            String key, String merchant, BigDecimal amount, String paymentId,
            String customField1Label, String customField1LabelMm,
            String customField1,
            final ConfirmListener confirmListener) {

        StyledAlertDialogBuilder builder = new StyledAlertDialogBuilder(this);
        final View view = getLayoutInflater().inflate(R.layout.dialog_distributor_payment_recipient_complete, null);

        if (customField1Label!=null && !customField1Label.equals("")) {
            view.findViewById(R.id.field1Layout).setVisibility(View.VISIBLE);
            ((TextView) view.findViewById(R.id.textView131)).setText(
                    MoneySdk.getLanguage2().equals("en") ? customField1Label : customField1LabelMm);
            ((TextView) view.findViewById(R.id.textViewField1)).setText(customField1);
        } else {
            view.findViewById(R.id.field1Layout).setVisibility(View.GONE);
        }

        ImageView logo = (ImageView) view.findViewById(R.id.distributor_logo);
        if (org.apache.commons.lang3.StringUtils.isNotEmpty(key)) {
            Picasso.with(this).load(key).into(logo);
        }

        ((TextView) view.findViewById(R.id.payment_distributor)).setText(merchant);
        ((TextView) view.findViewById(R.id.payment_amount)).setText(CurrencyFormatter.getInstance().format(amount));
        ((TextView) view.findViewById(R.id.payment_transaction_id)).setText(paymentId);

        // The new balance is not in the response. It is read from the session's cached user data
        // when the dialog is built, so it is only as current as that cache.
        BigDecimal newBalance = Session.getInstance().getUserData().getBalance();
        ((TextView) view.findViewById(R.id.payment_new_balance)).setText(CurrencyFormatter.getInstance().format(newBalance));

        builder.setView(view);
        builder.setPositiveButton(R.string.app_dismiss, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (confirmListener != null) {
                    confirmListener.onConfirm();
                }
            }
        });
        builder.setCancelable(false);

        builder.show();
    }
    /**
     * Shows the recipient, the contact, the amount and the new balance of a refunded peer
     * transfer, then calls onConfirm when dismissed.
     */
    private void showPeerTransferRefunded(String refid, String eid, BigDecimal amount,
                                          BigDecimal newBalance, final ConfirmListener confirmListener) {

        StyledAlertDialogBuilder builder = new StyledAlertDialogBuilder(this);
        final View view = getLayoutInflater().inflate(R.layout.dialog_peer_transfer_refunded, null);

        ((TextView) view.findViewById(R.id.transfer_refund_recipient)).setText(refid);
        ((TextView) view.findViewById(R.id.transfer_refund_contact)).setText(eid);
        ((TextView) view.findViewById(R.id.transfer_refund_amount)).setText(CurrencyFormatter.getInstance().format(amount));
        ((TextView) view.findViewById(R.id.transfer_refund_new_balance)).setText(CurrencyFormatter.getInstance().format(newBalance));

        builder.setView(view);
        builder.setPositiveButton(R.string.app_dismiss, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (confirmListener != null) {
                    confirmListener.onConfirm();
                }
            }
        });
        builder.setCancelable(false);

        builder.show();
    }
    /**
     * Built for MERCHANT_PAYMENT_INFUNDS. The four values are computed by the caller. No listener
     * is passed in, so closing this dialog does not call showHome, and stored notifications after
     * it wait for another trigger.
     */
    private void showPaymentDenied(String key, BigDecimal oldAmount, BigDecimal todayPayment, BigDecimal newAmount) {
        StyledAlertDialogBuilder builder = new StyledAlertDialogBuilder(this);
        final View view = getLayoutInflater().inflate(R.layout.dialog_merchant_payment_requester_infunds, null);

        ((TextView) view.findViewById(R.id.merchant_payment_infunds_recipient)).setText(key);
        ((TextView) view.findViewById(R.id.merchant_payment_infunds_balance)).setText(CurrencyFormatter.getInstance().format(oldAmount));
        ((TextView) view.findViewById(R.id.merchant_payment_infunds_amount)).setText(CurrencyFormatter.getInstance().format(todayPayment));
        ((TextView) view.findViewById(R.id.merchant_payment_infunds_new_balance)).setText(CurrencyFormatter.getInstance().format(newAmount));

        builder.setView(view);
        builder.setPositiveButton(R.string.app_dismiss, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.show();
    }

    /**
     * The new balance, merchant name, merchant id and amount come from the consumer-side
     * completion payload. Dismissing the dialog calls onConfirm.
     */
    private void showMerchantPaymentComplete(BigDecimal newAmount, String transactionId, String refid, String wid,
                                             BigDecimal amount, final ConfirmListener confirmListener) {
        StyledAlertDialogBuilder builder = new StyledAlertDialogBuilder(this);
        final View view = getLayoutInflater().inflate(R.layout.dialog_merchant_payment_requester_complete, null);

        ((TextView) view.findViewById(R.id.payment_complete_new_balance)).setText(CurrencyFormatter.getInstance().format(newAmount));
        ((TextView) view.findViewById(R.id.payment_complete_merchant)).setText(refid);
        ((TextView) view.findViewById(R.id.payment_complete_merchant_id)).setText(wid);
        ((TextView) view.findViewById(R.id.payment_complete_amount)).setText(CurrencyFormatter.getInstance().format(amount));

        builder.setView(view);
        builder.setPositiveButton(R.string.app_dismiss, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (confirmListener != null) {
                    confirmListener.onConfirm();
                }
            }
        });
        builder.setCancelable(false);
        builder.show();
    }
    /**
     * The first BigDecimal is the new balance and cashInAmount is the amount deposited.
     * handleNotification passes getNewUserBalance and getAmount in that order.
     */
    private void showCashInComplete(BigDecimal amount, String agentId,
                                    String transactionId, BigDecimal cashInAmount,
                                    final ConfirmListener confirmListener) {

        StyledAlertDialogBuilder builder = new StyledAlertDialogBuilder(this);
        final View view = getLayoutInflater().inflate(R.layout.dialog_cash_in_complete, null);

        ((TextView) view.findViewById(R.id.cash_in_new_balance)).setText(CurrencyFormatter.getInstance().format(amount));
        ((TextView) view.findViewById(R.id.cash_in_dialog_agentid)).setText(agentId);
        ((TextView) view.findViewById(R.id.cash_in_dialog_amount)).setText(CurrencyFormatter.getInstance().format(cashInAmount));

        builder.setView(view);
        builder.setPositiveButton(R.string.app_dismiss, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                if (confirmListener != null) {
                    confirmListener.onConfirm();
                }
            }
        });
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * This is the recipient side of a merchant payment request. Accept pays through payOrSettleInvoice
     * after the same verify-or-refresh check used elsewhere. Deny calls payInvoice and then
     * shows the denied dialog.
     */
    private void showMerchantPaymentReceived(final String key, final String refid, final String eid,
                                             final BigDecimal amount, final ConfirmListener confirmListener) {

        // The customer shown is key, which for MERCHANT_PAYMENT_REQUEST is the requester's
        // formatted name.
        StyledAlertDialogBuilder builder = new StyledAlertDialogBuilder(this);
        final View view = getLayoutInflater().inflate(R.layout.dialog_merchant_payment_received, null);

        ((TextView) view.findViewById(R.id.merchant_payment_request_customer)).setText(key);
        ((TextView) view.findViewById(R.id.merchant_payment_request_amount)).setText(CurrencyFormatter.getInstance().format(amount));

        builder.setView(view);
        builder.setPositiveButton(R.string.app_accept, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AccountData accountData = Session.getInstance().getUserData();
                // Unlike the distributor buttons, this click handler does not dismiss the dialog
                // itself; the builder button closes it.
                if (accountData.isVerified()) {
                    submitMerchantPayment(key, refid, eid, amount, confirmListener);
                } else {
                    progressDialog2 = ProgressDialogHelper.showProgress(MoneyActivity.this, "",
                            getString(R.string.app_checking_account_status), true);

                    Session.getInstance().refreshUserAccount(new Callback<Void>() {
                        @Override
                        public void onResult(Void data) {
                            if (progressDialog2 != null && progressDialog2.isShowing()) {
                                progressDialog2.dismiss();
                            }
                            if (Session.getInstance().getUserData().isVerified()) {
                                submitMerchantPayment(key, refid, eid, amount, confirmListener);
                            } else {
                                AlmostThereDialog.showAlmostThere(MoneyActivity.this);
                            }
                        }

                        @Override
                        public void onError(Error error, ErrorResponse errorResponse) {
                            if (progressDialog2 != null && progressDialog2.isShowing()) {
                                progressDialog2.dismiss();
                            }
                        }

                        @Override
                        public void onTimeout() {
                            if (progressDialog2 != null && progressDialog2.isShowing()) {
                                progressDialog2.dismiss();
                            }
                        }
                    });

                }

            }
        });
        builder.setNegativeButton(R.string.app_deny, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Denies Payment
                        progressDialog2 = ProgressDialogHelper.showProgress(MoneyActivity.this, "",
                                getString(R.string.app_loading), true);

                        // Deny sends refid, eid and amount through Session.payInvoice. On success
                        // the recipient-denied dialog shows key, the requester name, with the
                        // amount.
                        Session.getInstance().payInvoice(refid, eid, amount, new Callback<Void>() {
                            @Override
                            public void onResult(Void data) {
                                if (progressDialog2 != null) {
                                    progressDialog2.dismiss();
                                }
                                showMerchantRecipientDenied(key, amount, confirmListener);
                            }

                            @Override
                            public void onError(Error error, ErrorResponse errorResponse) {
                                if (progressDialog2 != null) {
                                    progressDialog2.dismiss();
                                }
                                showErrorSnackbar(getString(R.string.app_error_unexpected));
                            }

                            @Override
                            public void onTimeout() {
                                if (progressDialog2 != null) {
                                    progressDialog2.dismiss();
                                }
                                showErrorSnackbar(getString(R.string.app_error_connection));
                            }
                        });
                    }
                });
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * Shown to the consumer when a merchant refuses the payment. Resend sends the same amount to
     * the merchant id again. Success shows a snackbar and calls onConfirm; a failure shows only an
     * error snackbar and calls no listener. Dismiss calls onCancel, which still lets showHome move
     * on.
     */
    private void showMerchantPaymentDenied(String customer, String wid, final BigDecimal amount, final ConfirmListener confirmListener) {
        StyledAlertDialogBuilder builder = new StyledAlertDialogBuilder(this);
        final View view = getLayoutInflater().inflate(R.layout.dialog_merchant_payment_requester_denied, null);

        ((TextView) view.findViewById(R.id.merchant_payment_denied_merchant)).setText(customer);
        ((TextView) view.findViewById(R.id.merchant_payment_denied_id)).setText(wid);
        ((TextView) view.findViewById(R.id.merchant_payment_denied_amount)).setText(CurrencyFormatter.getInstance().format(amount));

        builder.setPositiveButton(R.string.app_resend, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Resend
                        progressDialog2 = ProgressDialogHelper.showProgress(MoneyActivity.this, "",
                                getString(R.string.app_loading), true);

                        Session.getInstance().sendMoney("", "", wid, amount, new Callback<Void>() {
                            @Override
                            public void onResult(Void data) {
                                if (progressDialog2!=null){progressDialog2.dismiss();}
                                showSnackbar(getString(R.string.merchant_payment_request_resent));
                                if (confirmListener!=null) {confirmListener.onConfirm();}
                            }

                            @Override
                            public void onError(Error error, ErrorResponse errorResponse) {
                                if (progressDialog2!=null){progressDialog2.dismiss();}
                                showErrorSnackbar(getString(R.string.app_error_unexpected));
                            }

                            @Override
                            public void onTimeout() {
                                if (progressDialog2!=null){progressDialog2.dismiss();}
                                showErrorSnackbar(getString(R.string.app_error_connection));
                            }
                        });

                    }
        });
        builder.setNegativeButton(R.string.app_dismiss, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (confirmListener != null) {
                    confirmListener.onCancel();
                }
            }
        });
        builder.setView(view);
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * Sends the Pay later choice through Session.requestPayment with wid, refid and amount. It
     * only dismisses progressDialog2, so the caller must open it first. Success calls onConfirm.
     * Errors and timeouts show snackbars and do not call the listener.
     */
    private void sendPaymentConfirmation(String wid, String refid, BigDecimal amount,
                                         String eid, final ConfirmListener confirmListener) {

        Session.getInstance().requestPayment(
                wid, refid, amount,
                new Callback<Response>() {
                    @Override
                    public void onResult(Response data3) {
                        if (progressDialog2 != null) {
                            progressDialog2.dismiss();
                        }
                        if (confirmListener != null) {
                            confirmListener.onConfirm();
                        }

                    }

                    @Override
                    public void onError(Error error, ErrorResponse errorResponse) {
                        if (progressDialog2 != null) {
                            progressDialog2.dismiss();
                        }
                        showErrorSnackbar(getString(R.string.app_error_unexpected));
                    }

                    @Override
                    public void onTimeout() {
                        if (progressDialog2 != null) {
                            progressDialog2.dismiss();
                        }
                        showErrorSnackbar(getString(R.string.app_error_connection));
                    }
                }
        );
    }
    /**
     * Shown after Deny succeeds through requestMerchantPayment. refid here is the distributor name
     * from the server response, and todayPayment is the amount from the original request.
     */
    private void showDistributorPaymentDeny(String key, String refid, BigDecimal todayPayment,
                                            String customField1Label, String customField1LabelMm,
                                            String customField1,
                                            final ConfirmListener confirmListener) {

        StyledAlertDialogBuilder builder = new StyledAlertDialogBuilder(this);
        final View view = getLayoutInflater().inflate(R.layout.dialog_distributor_payment_recipient_deny, null);

        if (customField1Label!=null && !customField1Label.equals("")) {
            view.findViewById(R.id.field1Layout).setVisibility(View.VISIBLE);
            ((TextView) view.findViewById(R.id.textView155)).setText(
                    MoneySdk.getLanguage2().equals("en") ? customField1Label : customField1LabelMm);
            ((TextView) view.findViewById(R.id.textViewField1)).setText(customField1);
        } else {
            view.findViewById(R.id.field1Layout).setVisibility(View.GONE);
        }

        ImageView logo = (ImageView) view.findViewById(R.id.distributor_logo);
        if (org.apache.commons.lang3.StringUtils.isNotEmpty(key)) {
            Picasso.with(this).load(key).into(logo);
        }

        ((TextView) view.findViewById(R.id.payment_deny_distributor)).setText(refid);
        ((TextView) view.findViewById(R.id.payment_deny_amount)).setText(CurrencyFormatter.getInstance().format(todayPayment));

        builder.setView(view);
        builder.setPositiveButton(R.string.app_dismiss, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (confirmListener != null) {
                    confirmListener.onConfirm();
                }
            }
        });
        builder.setCancelable(false);
        builder.show();
    }
    
    /**
     * Reuses the cash-in denied layout and only changes the message to the insufficient-funds
     * text. Its single button is the negative one and calls onCancel. Unlike showCashInDenied, it
     * posts no bus event when dismissed; handleNotification has already posted CASH_IN_RESET.
     */
    private void showCashInInsufficientFunds(String agentId, BigDecimal amount, final ConfirmListener confirmListener) {

        StyledAlertDialogBuilder builder = new StyledAlertDialogBuilder(this);
        final View view = getLayoutInflater().inflate(R.layout.dialog_cash_in_denied, null);

        ((TextView) view.findViewById(R.id.cash_in_denied_message)).setText(R.string.cash_in_insufficient_funds);
        ((TextView) view.findViewById(R.id.cash_in_dialog_agentid)).setText(agentId);
        ((TextView) view.findViewById(R.id.cash_in_dialog_amount)).setText(CurrencyFormatter.getInstance().format(amount));

        builder.setView(view);
        builder.setNegativeButton(R.string.app_dismiss, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                if (confirmListener != null) {
                    confirmListener.onCancel();
                }
            }
        });
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * amount is the new balance and cashOutAmount is the amount withdrawn, matching the order
     * handleNotification passes.
     */
    private void showCashOutComplete(BigDecimal amount, String transactionId,
                                     String agentId, BigDecimal cashOutAmount,
                                     final ConfirmListener confirmListener) {

        StyledAlertDialogBuilder builder = new StyledAlertDialogBuilder(this);
        final View view = getLayoutInflater().inflate(R.layout.dialog_cash_out_complete, null);

        ((TextView) view.findViewById(R.id.cash_out_complete_newbalance)).setText(CurrencyFormatter.getInstance().format(amount));
        ((TextView) view.findViewById(R.id.cash_out_complete_agentid)).setText(agentId);
        ((TextView) view.findViewById(R.id.cash_out_complete_amount)).setText(CurrencyFormatter.getInstance().format(cashOutAmount));

        builder.setView(view);
        builder.setPositiveButton(R.string.app_dismiss, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (confirmListener != null) {
                    confirmListener.onConfirm();
                }
            }
        });
        builder.setCancelable(false);
        builder.show();
    }
    /**
     * Only refid and amount are displayed. From submitMerchantPayment, refid holds the requester's
     * name.
     */
    private void showMerchantRecipientComplete(String key, String refid, BigDecimal amount, final ConfirmListener confirmListener) {
        StyledAlertDialogBuilder builder = new StyledAlertDialogBuilder(this);
        final View view = getLayoutInflater().inflate(R.layout.dialog_merchant_payment_recipient_complete, null);

        ((TextView) view.findViewById(R.id.payment_complete_customer)).setText(refid);
        ((TextView) view.findViewById(R.id.payment_complete_amount)).setText(CurrencyFormatter.getInstance().format(amount));

        builder.setView(view);
        builder.setPositiveButton(R.string.app_dismiss, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (confirmListener != null) {
                    confirmListener.onConfirm();
                }
            }
        });
        builder.setCancelable(false);
        builder.show();
    }
    /**
     * Dismissing it calls onConfirm, so the stored-notification chain continues after a denied
     * invoice.
     */
    private void showMerchantRecipientDenied(String key, BigDecimal todayPayment, final ConfirmListener confirmListener) {

        StyledAlertDialogBuilder builder = new StyledAlertDialogBuilder(this);
        final View view = getLayoutInflater().inflate(R.layout.dialog_merchant_payment_recipient_denied, null);

        ((TextView) view.findViewById(R.id.merchant_payment_denied_customer)).setText(key);
        ((TextView) view.findViewById(R.id.merchant_payment_denied_amount)).setText(CurrencyFormatter.getInstance().format(todayPayment));

        builder.setView(view);
        builder.setPositiveButton(R.string.app_dismiss, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (confirmListener != null) {
                    confirmListener.onConfirm();
                }
            }
        });
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * The transaction id field shows key, and the customer field shows refid.
     */
    private void showMerchantRecipientInFunds(final String key, String refid, BigDecimal todayPayment, final ConfirmListener confirmListener) {

        StyledAlertDialogBuilder builder = new StyledAlertDialogBuilder(this);
        final View view = getLayoutInflater().inflate(R.layout.dialog_merchant_payment_recipient_infunds, null);

        ((TextView) view.findViewById(R.id.merchant_payment_infunds_customer)).setText(refid);
        ((TextView) view.findViewById(R.id.merchant_payment_infunds_transaction_id)).setText(key);
        ((TextView) view.findViewById(R.id.merchant_payment_infunds_amount)).setText(CurrencyFormatter.getInstance().format(todayPayment));

        builder.setView(view);
        builder.setPositiveButton(R.string.app_dismiss, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (confirmListener != null) {
                    confirmListener.onConfirm();
                }
            }
        });
        builder.setCancelable(false);
        builder.show();
    }

    // Shows the next queued notification, if there is one
    private void showHome() {
        // Only when processNextNotification returns true is the current notification read and
        // shown. A null current notification stops the chain quietly. The dialog receives
        // dialogListener, so closing it re-enters this method and shows the next item.
        // refreshSession then fetches the balance in parallel with the dialog being shown.
        if (Session.getInstance().processNextNotification()) {
            MoneyNotification message = Session.getInstance().getCurrentNotification();
            if (message != null) {
                handleNotification(message, dialogListener);
                refreshSession();
            }
        }
    }

    /**
     * Confirm and cancel both continue the queue, so the user's choice in a dialog never stops
     * later notifications from appearing.
     */
    private ConfirmListener dialogListener = new ConfirmListener() {
        @Override
        public void onConfirm() {
            showHome();
        }

        @Override
        public void onCancel() {
            showHome();
        }
    };

    // Requests the contacts permission if missing; returns whether it is already granted
    private boolean showHistory() {
        // Request code 0 must stay in step with case 0 of onRequestPermissionsResult, which
        // continues the contact load after a grant.
        List<String> listPermissionsNeeded = new ArrayList<>();

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS)
                == PackageManager.PERMISSION_DENIED) {
            listPermissionsNeeded.add(Manifest.permission.READ_CONTACTS);
        }

        if (!listPermissionsNeeded.isEmpty()) {
            ActivityCompat.requestPermissions(this,
                    listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]),
                    0);
            return false;
        }
        return true;
    }

    /**
     * Fetches the balance through the session. Success does nothing here. Errors and timeouts only
     * show snackbars.
     */
    public void refreshSession() {
        Session.getInstance().fetchBalance(new Callback<Void>() {
            @Override
            public void onResult(Void data) {
            }

            @Override
            public void onError(Error error, ErrorResponse errorResponse) {
                showErrorSnackbar(getString(R.string.app_error_unexpected));
            }

            @Override
            public void onTimeout() {
                showErrorSnackbar(getString(R.string.app_error_connection));
            }
        });
    }

    /**
     * Claiming is a two-step confirmation. The current incentives are fetched from the server, and
     * only the first item in the list is offered. Confirm then calls claimIncentive with that
     * item. An empty list shows no dialog and hides the hosted screen's loading indicator, which
     * showAirtimeBonusDialog turned on.
     */
    public void confirmAirtimeBonus() {

        progressDialog2 = ProgressDialogHelper.showProgress(MoneyActivity.this, "",
                getString(R.string.app_loading), true);
        Session.getInstance().getIncentives(new Callback<List<Incentive>>() {
            @Override
            public void onResult(List<Incentive> data) {
                if (progressDialog2 != null && progressDialog2.isShowing()) {
                    progressDialog2.dismiss();
                }

                if (data.size() > 0) {

                    final Incentive incentive = data.get(0);
                    AccountData accountData = Session.getInstance().getUserData();
                    // Only the exact code "my" drops the country code prefix. For example, country
                    // code 44 with mobile 7000000 is shown as "44 7000000" in English and
                    // "7000000" in that language.
                    boolean isBurmese = MoneySdk.getLanguage2().equals("my");

                    StyledAlertDialogBuilder builder = new StyledAlertDialogBuilder(MoneyActivity.this);
                    final View view = getLayoutInflater().inflate(R.layout.dialog_airtime_bonus_confirm, null);
                    ((TextView) view.findViewById(R.id.airtime_amount))
                            .setText(CurrencyFormatter.getInstance().format(incentive.getIncentiveAmount()));
                    ((TextView) view.findViewById(R.id.airtime_mobile))
                            .setText((isBurmese ? "" : accountData.getCountryCode() + " ") + accountData.getMobile());

                    ImageView mnoLogo = ((ImageView) view.findViewById(R.id.mno_logo));
                    // The value of getStatus is used as an image URL for the logo. A non-null
                    // value makes the logo visible, and an image is requested only when that value
                    // is also non-empty.
                    if (accountData.getStatus() != null) {
                        mnoLogo.setVisibility(View.VISIBLE);
                        if (org.apache.commons.lang3.StringUtils.isNotEmpty(accountData.getStatus())) {
                            Picasso.with(MoneyActivity.this)
                                    .load(accountData.getStatus())
                                    .into(mnoLogo);
                        }
                    }

                    builder.setView(view);
                    builder.setPositiveButton(R.string.app_confirm, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface arg0, int arg1) {
                                    claimIncentive(incentive);
                                }
                            });
                    builder.setNegativeButton(R.string.app_cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface arg0, int arg1) {
                                }
                            });
                    builder.setCancelable(false);
                    builder.show();

                } else {
                    if (loadingHandler != null) {
                        loadingHandler.setLoadingVisible(false);
                    }
                }
            }

            @Override
            public void onError(Error error, ErrorResponse errorResponse) {
                if (progressDialog2 != null && progressDialog2.isShowing()) {
                    progressDialog2.dismiss();
                }
                showErrorSnackbar(getString(R.string.app_error_unexpected));
            }

            @Override
            public void onTimeout() {
                if (progressDialog2 != null && progressDialog2.isShowing()) {
                    progressDialog2.dismiss();
                }
                showErrorSnackbar(getString(R.string.app_error_connection));
            }
        });
    }

    /**
     * Loads every contact, with no selection, ordered by primary display name in ascending order.
     * The loader id and the arguments are ignored, because only one loader is used.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new CursorLoader(this,
                Contacts.CONTENT_URI,
                CONTACT_PROJECTION,
                null,
                null,
                Contacts.DISPLAY_NAME_PRIMARY + " ASC");
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    /**
     * Each cursor the loader delivers starts a new sync task with the listener stored at that
     * moment. The task closes the cursor when it finishes.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, final Cursor cursor) {
        if (cursor != null) {
            new ContactsSyncTask(doneListener, this).execute(cursor);
        }
    }

    /**
     * Set only by loadContacts when the permission is already granted. Calling loadContacts(null)
     * after a grant replaces it with null.
     */
    private DoneListener doneListener;

    /**
     * Without the contacts permission, this only requests it and returns, and the listener is not
     * stored. With the permission, initLoader with id 0 creates the loader, or reuses an existing
     * one and delivers its current data again.
     */
    public void loadContacts(DoneListener listener) {
        if (showHistory()) {
            doneListener = listener;
            getSupportLoaderManager().initLoader(0, null, this);
        }
    }

    // Copies the device contacts and their phone numbers into local storage
    public static class ContactsSyncTask extends AsyncTask<Cursor, Integer, Void> {

        /**
         * The context is the activity, and it is used to query phone numbers from the content
         * resolver. The private constructor means only the enclosing activity creates these tasks.
         */
        DoneListener listener;
        Context context;
        private ContactsSyncTask(DoneListener listener, Context context) {
            this.listener = listener;
            this.context= context;
        }

        /**
         * Clears the TempContact table, then records a TempContact for every contact id seen in
         * this run. Each phone number of a contact is written to a single Contact row keyed by the
         * contact id. A new row is inserted when none exists, and an existing row is updated only
         * when the phone row's DATA_VERSION is greater than the stored version.
         */
        protected Void syncContacts(final Cursor... cursors) {
            Cursor cursor = cursors[0];

            TempContact.deleteAll();
            // The loop also stops when the cursor has been closed, so a cursor closed during
            // iteration ends the sync instead of reading from it.
            while (!cursor.isClosed() && cursor.moveToNext()) {
                publishProgress(cursor.getPosition(), cursor.getCount());

                long contactId = cursor.getLong(cursor.getColumnIndex(
                        Contacts._ID));
                String displayName = cursor.getString(cursor.getColumnIndex(
                        Contacts.DISPLAY_NAME_PRIMARY));
                String imageUri = cursor.getString(cursor.getColumnIndex(
                        Contacts.PHOTO_THUMBNAIL_URI));

                // The selection is built by appending the numeric contact id, so the query returns
                // only that contact's phone rows, each with its number and data version.
                Cursor phones = context.getContentResolver().query(Phone.CONTENT_URI,
                        new String[]{Phone.NUMBER, Phone.DATA_VERSION},
                        Phone.CONTACT_ID + " = " + contactId,
                        null, null);

                TempContact tempContact = new TempContact();
                tempContact.setContactId(contactId);
                tempContact.save();

                while (phones.moveToNext()) {
                    String phone = phones.getString(phones.getColumnIndex(Phone.NUMBER));
                    int version = phones.getInt(phones.getColumnIndex(Phone.DATA_VERSION));

                    // Because one Contact row holds one number, a contact with several phones
                    // keeps the number whose version wins. For example, phones A at version 3 and
                    // B at version 5 with no stored row: A is inserted at version 3, then B
                    // replaces it because 3 < 5. If both are at version 3, A is kept.
                    Contact oldContact = Contact.getById(contactId);
                    if (oldContact == null) {
                        Contact contact = new Contact();
                        contact.setRowId(contactId);
                        contact.setDisplayName(displayName);
                        // Removes whitespace, hyphens, plus signs and parentheses. For example,
                        // "+1 (555) 010-9999" becomes "15550109999".
                        contact.setNumber(phone.replaceAll("[\\s\\-\\+\\(\\)]", ""));
                        contact.setPhotoThumbnailUri(imageUri);
                        contact.setVersion(version);

                        contact.save();
                    } else if (oldContact.getVersion() < version) {
                        oldContact.setDisplayName(displayName);
                        oldContact.setNumber(phone.replaceAll("[\\s\\-\\+\\(\\)]", ""));
                        oldContact.setPhotoThumbnailUri(imageUri);
                        oldContact.setVersion(version);

                        oldContact.update();
                    }
                }
                phones.close();
            }
            cursor.close();

            // deleteOrphans runs only if at least one TempContact was saved in this run. For
            // example, with zero contacts on the device, the stored Contact rows are left
            // untouched.
            if (TempContact.count()>0) {
                Contact.deleteOrphans();
            }

            return null;
        }

        protected void notifyDone(Void result) {
            if (listener!=null) {
                listener.onDone();
            }
        }

        /**
         * Runs syncContacts on the task's worker thread. onPostExecute then runs on the main
         * thread, so DoneListener.onDone is always called on the UI thread.
         */
        @Override
        protected Void doInBackground(Cursor... cursors) {
            return syncContacts(cursors);
        }

        @Override
        protected void onPostExecute(Void result) {
            notifyDone(result);
        }
    }

    public interface DoneListener {
        void onDone();
    }

    public void setLoadingHandler(LoadingHandler loadingHandler) {
        this.loadingHandler = loadingHandler;
    }

    /**
     * Loading signals from the hosted screens go to the handler, when one has been set.
     */
    public void showLoading() {
        if (loadingHandler != null) {
            loadingHandler.showLoading();
        }
    }

    public void setLoading(boolean loading) {
        if (loadingHandler != null) {
            loadingHandler.setLoadingVisible(loading);
        }
    }

    public void setRewardHandler(RewardDetailCallbacks rewardHandler) {
        this.rewardHandler = rewardHandler;
    }

    public void setTransactionHandler(AccountActionListener transactionHandler) {
        this.transactionHandler = transactionHandler;
    }

    /**
     * Routes a notification by type to the dialog for that type. Most payloads are read from the
     * extras using the type's string form as the key. MERCHANT_PAYMENT_REQUEST and
     * DISTRIBUTOR_PAYMENT_REQUEST use the fixed keys "merchantPaymentRequest" and "paymentRequest"
     * instead. A type with no case here does nothing and never calls the listener.
     */
    public void handleNotification(MoneyNotification notification, ConfirmListener listener) {

        Bundle bundle = notification.getExtras();
        switch (notification.getType()) {
            // CASH IN
            case CASH_IN_COMPLETE:

                // The bus event for a completed cash-in carries the whole extras bundle, so
                // subscribers can read the same payload. It is posted before the dialog is built.
                MoneyEvent moneyEvent = new MoneyEvent(MoneyEvent.Event.CASH_IN_COMPLETE);
                moneyEvent.setExtras(bundle);
                NotificationBusHolder.getBus().post(moneyEvent);

                // The payload is used without a null check. A notification of this type must carry
                // its parcelable under the type key.
                CashIn.Notification.Complete cashInComplete = bundle.getParcelable(notification.getType().toString());

                // Three analytics calls follow: the finished transaction with amount and agent,
                // the new account balance, and an identify call keyed by the full mobile number
                // that stores the balance as a user trait.
                Analytics.with(this).track("Finished Cash In", new Properties()
                        .putValue("category", "Transactions")
                        .putValue("amount", cashInComplete.getAmount())
                        .putValue("agentID", cashInComplete.getAgentId())
                );

                Analytics.with(this).track("Account Balance", new Properties()
                        .putValue("category", "Transactions")
                        .putValue("amount", cashInComplete.getNewUserBalance())
                );

                Analytics.with(this).identify(Session.getInstance().getUserData().getFullMobile(), new Traits()
                        .putValue("userAccountBalance", cashInComplete.getNewUserBalance()), null);

                // Records the current location under a fixed event name for this transaction.
                LocationTracker.create(this).trackNamedLoginLocation("Finished Cash In from Location");

                showCashInComplete(cashInComplete.getNewUserBalance(), cashInComplete.getAgentId(),
                        cashInComplete.getTransactionId(), cashInComplete.getAmount(),
                        listener);
                break;
            case CASH_IN_INSUFFICIENT_FUNDS:
                // Posted before the dialog so that subscribing screens can reset their cash-in
                // state.
                NotificationBusHolder.getBus().post(new MoneyEvent(MoneyEvent.Event.CASH_IN_RESET));

                CashIn.Notification.Denied cashInInsufficientFunds = bundle.getParcelable(notification.getType().toString());
                showCashInInsufficientFunds(cashInInsufficientFunds.getCashAgentId(),
                        cashInInsufficientFunds.getAmount(), listener);
                break;
            case CASH_IN_DENIED:

                NotificationBusHolder.getBus().post(new MoneyEvent(MoneyEvent.Event.CASH_IN_RESET));

                CashIn.Notification.Denied cashInDenied = bundle.getParcelable(notification.getType().toString());
                showCashInDenied(cashInDenied.getCashAgentId(), cashInDenied.getAmount(), listener);
                break;
            // CASH OUT
            case CASH_OUT_ACCEPTED:

                // Mirrors the cash-in case: the extras travel with the bus event, and the
                // analytics events also include the fee.
                MoneyEvent moneyEvent3 = new MoneyEvent(MoneyEvent.Event.CASH_OUT_COMPLETE);
                moneyEvent3.setExtras(bundle);
                NotificationBusHolder.getBus().post(moneyEvent3);

                CashOut.Notification.Accepted cashOutAccepted = bundle.getParcelable(notification.getType().toString());

                Analytics.with(this).track("Finished Cash Out", new Properties()
                                .putValue("category", "Transactions")
                                .putValue("amount", cashOutAccepted.getAmount())
                                .putValue("fee", cashOutAccepted.getFee())
                                .putValue("agentID", cashOutAccepted.getCashAgentId())
                );

                Analytics.with(this).track("Account Balance", new Properties()
                        .putValue("category", "Transactions")
                        .putValue("amount", cashOutAccepted.getNewBalance())
                );

                Analytics.with(this).identify(Session.getInstance().getUserData().getFullMobile(), new Traits()
                        .putValue("userAccountBalance", cashOutAccepted.getNewBalance()), null);

                LocationTracker.create(this).trackNamedLoginLocation("Finished Cash Out from Location");

                showCashOutComplete(cashOutAccepted.getNewBalance(), cashOutAccepted.getTransactionId(),
                        cashOutAccepted.getCashAgentId(), cashOutAccepted.getAmount(), listener);
                break;
            case CASH_OUT_DENIED:
                // CASH_OUT_DENIED is posted as its own bus event rather than as a reset event.
                NotificationBusHolder.getBus().post(new MoneyEvent(MoneyEvent.Event.CASH_OUT_DENIED));

                CashOut.Notification.Denied cashOutDenied = bundle.getParcelable(notification.getType().toString());
                showCashOutDenied(cashOutDenied.getPin(), cashOutDenied.getCashAgentId(), cashOutDenied.getAmount(), listener);
                break;
            // PEER TRANSFER
            case TRANSFER_RECEIVED:
                Transfer.Notification.Complete transferReceived = bundle.getParcelable(notification.getType().toString());
                showPeerTransferReceived(transferReceived.getRequesterFormattedName(),
                        transferReceived.getRequesterUserId(), transferReceived.getTransactionId(),
                        transferReceived.getAmount(), transferReceived.getNewBalance(), listener);
                break;
            case TRANSFER_REFUNDED:
                Transfer.Notification.Refunded transferRefunded = bundle.getParcelable(notification.getType().toString());
                showPeerTransferRefunded(transferRefunded.getRecipientFormattedName(),
                        transferRefunded.getContact(), transferRefunded.getAmount(),
                        transferRefunded.getNewBalance(), listener);
                break;
            // MERCHANT PAYMENT
            case MERCHANT_PAYMENT_COMPLETE:

                // The merchant payment reset event is posted before the completion dialog, without
                // extras.
                NotificationBusHolder.getBus().post(new MoneyEvent(MoneyEvent.Event.MERCHANT_PAYMENT_RESET));

                MerchantPayment.Consumer.Complete billComplete = bundle.getParcelable(notification.getType().toString());
                showMerchantPaymentComplete(billComplete.getNewBalance(), billComplete.getTransactionId(),
                        billComplete.getMerchantName(), billComplete.getMerchantId(),
                        billComplete.getAmount(), listener);
                break;
            case MERCHANT_PAYMENT_REQUEST:
                MerchantPayment.Merchant.Request billPaymentRequest = bundle.getParcelable("merchantPaymentRequest");
                showMerchantPaymentReceived(billPaymentRequest.getRequesterFormattedName(),
                        billPaymentRequest.getRequesterId(), billPaymentRequest.getTransactionGroupNumber(),
                        billPaymentRequest.getAmount(), listener);
                break;
            case MERCHANT_PAYMENT_DENIED:
                MerchantPayment.Consumer.Denied billDenied = bundle.getParcelable(notification.getType().toString());
                showMerchantPaymentDenied(billDenied.getMerchantName(),
                        billDenied.getMerchantId(), billDenied.getAmount(), listener);
                break;
            case MERCHANT_PAYMENT_INFUNDS:

                MerchantPayment.Consumer.InsufficientFunds billInsufficientFunds = bundle.getParcelable(notification.getType().toString());
                // The new balance is computed locally, not taken from the payload. For example, a
                // cached balance of 10000 and an amount of 2500 show 7500. A balance of 1000 and
                // an amount of 2500 show -1500.
                BigDecimal currentBalance = Session.getInstance().getUserData().getBalance();
                BigDecimal newBalance = new BigDecimal(
                        currentBalance.doubleValue()
                                - billInsufficientFunds.getAmount().doubleValue());

                showPaymentDenied(billInsufficientFunds.getMerchantId(),
                        currentBalance,
                        billInsufficientFunds.getAmount(),
                        newBalance);
                break;
            // LOCAL MERCHANT PAYMENT / DISTRIBUTION MODEL
            case DISTRIBUTOR_PAYMENT_REQUEST:
                DistributorPayment.Notification.Request paymentRequest =
                        bundle.getParcelable("paymentRequest");
                    // Positional mapping into the request dialog: the logo URL becomes key, the
                    // distributor name becomes refid, the transaction group number becomes eid,
                    // and the employee user id becomes employeeid.
                    showDistributorPaymentRequest(
                            paymentRequest.getLogoUrl(),
                            paymentRequest.getDistributorName(),
                            paymentRequest.getTransactionGroupNumber(),
                            paymentRequest.getDistributorEmployeeUserId(),
                            paymentRequest.getAmount(),
                            paymentRequest.getCustomField1Label(),
                            paymentRequest.getCustomField1LabelMm(),
                            paymentRequest.getCustomField1(),
                            listener);
                break;
            case FIRST_CASH_IN:
                // The three incentive cases differ only in the AirtimeBonusType passed on. The
                // listener is not forwarded to these dialogs.
                Incentive.Notification.Complete incentiveComplete =
                        bundle.getParcelable(notification.getType().toString());
                showAirtimeBonusDialog(AirtimeBonusType.AIRTIME_BONUS_CONSUMER, incentiveComplete);
                break;
            case FIRST_DISTRIBUTOR_PAYMENT:
                Incentive.Notification.Complete incentiveComplete1 =
                        bundle.getParcelable(notification.getType().toString());
                showAirtimeBonusDialog(AirtimeBonusType.AIRTIME_BONUS_CONSUMER_MERCHANT_1,
                        incentiveComplete1);
                break;
            case SECOND_DISTRIBUTOR_PAYMENT:
                Incentive.Notification.Complete incentiveComplete2 =
                        bundle.getParcelable(notification.getType().toString());
                showAirtimeBonusDialog(AirtimeBonusType.AIRTIME_BONUS_CONSUMER_MERCHANT_2,
                        incentiveComplete2);
                break;
            case PAYROLL_PAYMENT_RECEIVED:
                Payroll.Notification.Complete payrollReceivedComplete =
                        (Payroll.Notification.Complete) bundle.getParcelable(notification.getType().toString());
                showPayrollReceivedDialog(payrollReceivedComplete);
                break;
            case REWARD_OFFER_RECEIVED:
                Reward.Notification.Offer offer =
                        bundle.getParcelable(notification.getType().toString());
                showRewardOfferDialog(offer);
                break;
            case REWARD_CLAIM_RECEIVED:
                Reward.Notification.Claim claim =
                        bundle.getParcelable(notification.getType().toString());
                showRewardClaimDialog(claim);
                break;
            case GENERIC_NOTIFICATION:
                GenericNotification genericNotification = bundle.getParcelable(notification.getType().toString());
                DialogHelper.showSuccess(this, genericNotification.getTitle(), genericNotification.getBody());
                break;
            case PAYROLL_TRANSFERRED:
                Payment.Notification.MOBComplete mobPaymentReceivedComplete = bundle.getParcelable(notification.getType().toString());
                showMobTransferredDialog(mobPaymentReceivedComplete);
                break;
            case FB_IN_APP_NOTIFICATION:
                // The payload here is itself a Bundle. It is shown as an in-app card and logged as
                // a push open, together with the action of the intent that started this activity.
                Bundle b = bundle.getParcelable(notification.getType().toString());
                com.facebook.notifications.NotificationsManager.presentCard(this, b);
                AppEventsLogger.newLogger(this).logPushNotificationOpen(b, getIntent().getAction());
                break;
        }
    }

    /**
     * Protected, so a subclass can replace the cash-in denied dialog. Dismissing it calls onCancel
     * first and then posts a CASH_IN_RESET event whose extras carry an amount of 0.
     */
    protected void showCashInDenied(String agentId, BigDecimal amount, final ConfirmListener confirmListener) {

        StyledAlertDialogBuilder builder = new StyledAlertDialogBuilder(this);
        final View view = getLayoutInflater().inflate(R.layout.dialog_cash_in_denied, null);

        ((TextView) view.findViewById(R.id.cash_in_denied_message)).setText(R.string.cash_in_denied_transaction);
        ((TextView) view.findViewById(R.id.cash_in_dialog_agentid)).setText(agentId);
        ((TextView) view.findViewById(R.id.cash_in_dialog_amount)).setText(CurrencyFormatter.getInstance().format(amount));

        builder.setView(view);
        builder.setPositiveButton(R.string.app_dismiss, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                if (confirmListener != null) {
                    confirmListener.onCancel();
                }
                MoneyEvent moneyEvent = new MoneyEvent(MoneyEvent.Event.CASH_IN_RESET);
                Bundle bundle = new Bundle();
                bundle.putInt("amount", 0);
                moneyEvent.setExtras(bundle);
                NotificationBusHolder.getBus().post(moneyEvent);
            }
        });
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * notEnglish drops the country code prefix for any language other than "en". This differs from
     * confirmAirtimeBonus, which drops it only for "my". For example, with a third language, the
     * confirmation shows the prefix and this completion dialog does not.
     */
    public void showIncentiveComplete(int incentiveAmount) {

        AccountData accountData = Session.getInstance().getUserData();
        boolean notEnglish = !MoneySdk.getLanguage2().equals("en");

        StyledAlertDialogBuilder builder = new StyledAlertDialogBuilder(MoneyActivity.this);
        final View view = getLayoutInflater().inflate(R.layout.dialog_airtime_incentive_complete, null);
        ((TextView) view.findViewById(R.id.airtime_amount))
                .setText(CurrencyFormatter.getInstance().formatInteger(incentiveAmount));
        ((TextView) view.findViewById(R.id.airtime_mobile))
                .setText((notEnglish ? "" : accountData.getCountryCode() + " ") + accountData.getMobile());

        builder.setView(view);
        builder.setPositiveButton(R.string.app_dismiss, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) { }
        });
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * Adds the current time in milliseconds as a version query. For example, "logo.png" becomes
     * "logo.png?version=" followed by the epoch milliseconds, so each call produces a different
     * URL. A null url is returned as null.
     */
    public String appendVersionQuery(String url) {
        return url != null ? url + "?version=" + new Date().getTime() : url;
    }

    /**
     * The paused flag is set only when onResume registered busSubscriber. Checking it here keeps
     * onPause from unregistering an object the bus never registered, which the bus rejects with an
     * exception. resume then clears the flag.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (NotificationBusHolder.isPaused()) {
            NotificationBusHolder.getBus().unregister(busSubscriber);
            NotificationBusHolder.resume();
        }
    }

    /**
     * Case 0 sorts each denied permission. If the system would still show a rationale, the user
     * can be asked again. If not, the permission was permanently refused and only app settings can
     * grant it. The permanent case wins and returns early, which also skips forwarding the result
     * to fragments.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case 0: {
                boolean permDenied = false;
                boolean permSetDenied = false;
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                        if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i])) {
                            permDenied = true;
                        } else {
                            permSetDenied = true;
                        }
                    }
                }

                if (permSetDenied) {
                    showSnackbarWithAction(getString(R.string.app_enable_required_perm_set), getString(R.string.app_ok), new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Opens this app's system settings page, addressed by a package URI
                            // built from getPackageName.
                            Intent intent = new Intent();
                            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.fromParts("package", getPackageName(), null);
                            intent.setData(uri);
                            startActivity(intent);
                        }
                    });
                    return;
                } else if (permDenied) {
                    showSnackbarWithAction(getString(R.string.app_enable_required_perm), getString(R.string.app_ok), new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Asks for the permission again. A later grant then reaches case 0 and
                            // starts the contact load.
                            showHistory();
                        }
                    });
                } else if (grantResults.length > 0) {
                    // An empty result is a cancelled request, such as one made while another is
                    // still showing; asking again from here would never end. loadContacts checks
                    // the permission again and restarts loading with a null listener, so the
                    // listener from the earlier loadContacts call is not notified.
                    loadContacts(null);
                }
                break;
            }
        }

        // Every attached fragment receives the result as well. This runs for request codes other
        // than 0 and for every case-0 path except the permanent denial.
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        if (fragments != null) {
            for (Fragment fragment : fragments) {
                fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A session that is neither OPEN nor being opened (OPENING after login, until
        // HomeActivity's reopenSession completes) signs out instead of subscribing. The bus then
        // stays unpaused and the subscriber unregistered.
        if (Session.getInstance().getState() != Session.State.OPEN
                && Session.getInstance().getState() != Session.State.OPENING) {
            onSignOut(null);
        } else {
            // Registration happens before the pause flag is set. onPause uses that flag to know
            // whether there is a registration to undo.
            NotificationBusHolder.getBus().register(busSubscriber);
            NotificationBusHolder.pause();
        }
    }

    /**
     * A null view means an automatic sign-out, so the menu tap is tracked only when a real view
     * triggered it. Clearing the task and starting a new one means the back button cannot return
     * to a screen of the closed session.
     */
    @Override
    public void onSignOut(View view) {
        if (view != null) {
            Analytics.with(this).track("Tapped Menu Sign Out", new Properties()
                    .putValue("category", "Navigation")
            );
        }
        Session.getInstance().closeSession();
        Intent intent = new Intent(this, LoggedActivityV2.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    /**
     * Tracking and the location receiver are started here and stopped in onStop, so each pair
     * stays balanced. Pending notifications are requested on every start. Their dialogs appear
     * only if the load reports that something is waiting.
     */
    @Override
    protected void onStart() {
        super.onStart();
        Radar.startTracking();
        registerReceiver(locationReceiver, new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));
        loadPendingNotifications();
    }

    /**
     * Shows the notifications stored while the app was closed. It needs an open session, so a
     * screen that opens the session after onStart calls it again then.
     */
    protected void loadPendingNotifications() {
        // A true result starts the showHome chain. Errors and timeouts are ignored, so nothing is
        // shown and the chain waits for the next trigger.
        Session.getInstance().loadPendingNotifications(new Callback<Boolean>() {
            @Override
            public void onResult(Boolean data) {
                if (data) {
                    showHome();
                }
            }

            @Override
            public void onError(Error error, ErrorResponse errorResponse) {
            }

            @Override
            public void onTimeout() {
            }
        });
    }

    @Override
    protected void onStop() {
        super.onStop();
        Radar.stopTracking();
        unregisterReceiver(locationReceiver);
    }

    /**
     * Every touch or key press reschedules automatic logout. When scheduleAutoLogout returns
     * false, the logout is tracked and the user is signed out without a view, so no menu tap event
     * is recorded.
     */
    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        if (!Session.getInstance().scheduleAutoLogout()) {
            Analytics.with(this).track("Logged Out By App", new Properties()
                    .putValue("category", "Login and Logout")
            );
            onSignOut(null);
        }
    }
    /**
     * Used by the bus Error handler. Unlike onSignOut, it opens LoggedActivity with the
     * invalidClient extra set to true and records no analytics.
     */
    public void returnToLoginOnInvalidClient() {
        Session.getInstance().closeSession();
        Intent intent = new Intent(this, LoggedActivity.class);
        intent.putExtra("invalidClient", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    /**
     * Chooses the first description line of the airtime bonus dialog. FIRST_CASH_IN maps to
     * AIRTIME_BONUS_CONSUMER, and the first and second distributor payments map to the two
     * MERCHANT values.
     */
    public enum AirtimeBonusType {
        AIRTIME_BONUS_CONSUMER,
        AIRTIME_BONUS_CONSUMER_MERCHANT_1,
        AIRTIME_BONUS_CONSUMER_MERCHANT_2
    }
}
