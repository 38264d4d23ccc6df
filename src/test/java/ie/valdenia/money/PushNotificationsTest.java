/*
 * Tests that deliver Firebase data messages to the app's NotificationListener through push and
 * then check what the app does. They inspect the latest dialog, the posted system notification,
 * the stored notifications and their _shown flag, and the cash-out records. Some pushes follow
 * real actions on the stub server, such as a cash-in, a cash-out or an invoice, so their amounts
 * and ids match the server. Others carry made-up values. Background cases pause and stop the home
 * activity before pushing. The signed-out case pushes before any sign-in.
 */
package ie.valdenia.money;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import androidx.appcompat.app.AlertDialog;

import com.google.firebase.messaging.RemoteMessage;

import ie.valdenia.money.support.CurrencyFormatter;
import ie.valdenia.money.support.NotificationListener;
import ie.valdenia.moneysdk.Session;
import ie.valdenia.money.consumer.R;
import ie.valdenia.moneysdk.model.CashIn;
import ie.valdenia.moneysdk.model.CashOut;
import ie.valdenia.moneysdk.notification.MoneyNotification;
import ie.valdenia.moneysdk.storage.CashOut2;
import ie.valdenia.stubserver.MoneyServer;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Push messages delivered to NotificationListener as Firebase Messaging delivers them.
 */
@RunWith(RobolectricTestRunner.class)
public class PushNotificationsTest {

    private MoneyServer server;
    /**
     * Set only by signInAndOpenHome. It is kept as a controller so tests can pause, stop, restart
     * and re-intent the home activity.
     */
    private ActivityController<HomeActivity> home;

    @Before
    public void startServer() throws Exception {
        server = MoneyServer.start(18080);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void cashOutCompletionWithTheAppOpenShowsItsDialogAndTheNewBalance() {
        signInAndOpenHome();
        String tgn = cashOutCompletedByAgent(new BigDecimal(20000));
        // The balance is read from the server after the payout. The pushed newUserBalance and the
        // checks on the dialog and session then all use the same figure.
        BigDecimal balance = server.balance("+95", "9770000001");

        push("CASH_OUT_ACCEPTED_TITLE", "CASH_OUT_ACCEPTED_MANUAL", "amount", "20000",
                "newUserBalance", balance.toPlainString(), "cashAgentId", "A1001", "transactionId", tgn);

        List<String> dialog = latestDialogTexts();
        // The expected text comes from the app's own CurrencyFormatter, so the check follows
        // whatever format it produces.
        assertTrue(dialog.toString(), dialog.contains(CurrencyFormatter.getInstance().format(balance)));
        assertTrue(dialog.toString(), dialog.contains("A1001"));
        assertEquals(0, balance.compareTo(Session.getInstance().getUserData().getBalance()));
        // After the accepted push, no cash-out record is left with _complete=0.
        assertEquals(0, CashOut2.getAll("_complete=0", null).size());
    }

    @Test
    public void pushWithTheAppInTheBackgroundIsStoredNotifiedAndShownWhenTapped() {
        signInAndOpenHome();
        // Pausing and then stopping puts the home screen in the background before the cash-in and
        // the push.
        home.pause().stop();
        assertEquals(null, AppDriver.<CashIn.Response>await(cb -> Session.getInstance().requestCashIn(new BigDecimal(5000), cb)));
        // The agent completes the cash-in with the PIN the session got from the request. The
        // returned transaction id goes into the push.
        String tgn = server.agentCashIn(Session.getInstance().getCashInPin(), true, "A1001");
        BigDecimal balance = server.balance("+95", "9770000001");

        push("CASH_IN_COMPLETE_TITLE", "CASH_IN_COMPLETE_APPROVED", "amount", "5000", "agentId", "A1001",
                "newUserBalance", balance.toPlainString(), "transactionId", tgn);

        // In the background the push is stored and not yet shown, so exactly one stored row has
        // _shown=0.
        assertEquals(1, unshown());
        Notification shown = systemNotification();
        assertEquals("90009", shown.getChannelId());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.notification_cash_in_complete_title),
                shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        // The user taps it: the home screen comes back with the notification's intent.
        home.newIntent(shadowOf(shown.contentIntent).getSavedIntent()).restart().resume();
        AppDriver.settle(500);
        List<String> dialog = latestDialogTexts();
        assertTrue(dialog.toString(), dialog.contains(CurrencyFormatter.getInstance().format(balance)));
        // Once its dialog has been shown, the stored notification no longer counts as unshown.
        assertEquals(0, unshown());
    }

    @Test
    public void aMerchantPaymentRequestInTheBackgroundIsNotifiedWithItsTexts() {
        signInAndOpenHome();
        home.pause().stop();
        push("MERCHANT_PAYMENT_CREATED_TITLE", "MERCHANT_PAYMENT_CREATED", "consumerName", "Tin Tin",
                "consumerUserId", "U-9", "transactionGroupNumber", "TG-2", "amount", "1500");

        // The title and text must match the app's string resources, not the title and message keys
        // in the push.
        Notification shown = systemNotification();
        assertEquals(getString(R.string.notification_payment_created_title), shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(getString(R.string.notification_payment_created), shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void pushReceivedWhileSignedOutIsShownAfterTheNextSignIn() {
        // This push arrives before any sign-in, and requesterUserId is taken from the server's
        // record of the second account.
        push("PEER_TRANSFER_COMPLETE_TITLE", "PEER_TRANSFER_RECEIVED", "requesterUserId",
                server.userId("+95", "9770000002"), "requesterFormattedName", "Hla Hla", "amount", "3000",
                "newBalance", "103000", "transactionId", "T-3000");
        assertEquals(1, unshown());
        assertNotNull(systemNotification());

        signInAndOpenHome();
        // The stored push is shown as a dialog once the user signs in and reaches home.
        List<String> dialog = latestDialogTexts();
        assertTrue(dialog.toString(), dialog.contains("Hla Hla"));
        assertEquals(0, unshown());
    }

    @Test
    public void eachKindWithADialogShowsItWithItsValues() {
        signInAndOpenHome();
        // Each row is the text expected in the resulting dialog, followed by push's arguments:
        // title, message, then key/value pairs. For example, the peer-transfer row expects country
        // code and mobile joined as "+959770000002". The last row has no pairs and expects its
        // title back.
        String[][] pushes = {
                {"A1002", "CASH_IN_DENIED_TITLE", "CASH_IN_DENIED_MANUAL", "amount", "5000", "agentId", "A1002"},
                {"A1003", "CASH_IN_DENIED_TITLE", "CASH_IN_DENIED_INSUFFICIENT_FUNDS", "amount", "5000", "agentId", "A1003"},
                {"A1002", "CASH_OUT_DENIED_TITLE", "CASH_OUT_DENIED_MANUAL", "amount", "20000", "cashAgentId", "A1002"},
                {"+959770000002", "PEER_TRANSFER_COMPLETE_TITLE", "ANY", "recipientFormattedName", "Hla Hla",
                        "countryCode", "+95", "mobile", "9770000002", "amount", "3000", "newBalance", "100000"},
                {"Yoma Mart", "MERCHANT_PAYMENT_ACCEPTED_TITLE", "MERCHANT_PAYMENT_ACCEPTED", "merchantName", "Yoma Mart",
                        "merchantId", "M-1", "amount", "1000", "transactionGroupNumber", "TG-1"},
                {"City Books", "MERCHANT_PAYMENT_DENY_TITLE", "MERCHANT_PAYMENT_DENY", "merchantName", "City Books",
                        "merchantId", "M-2", "amount", "1000"},
                {"M-3", "MERCHANT_PAYMENT_DENIED", "MERCHANT_PAYMENT_DENIED_INSUFFICIENT_FUNDS", "merchantId", "M-3", "amount", "900000"},
                {"Tin Tin", "MERCHANT_PAYMENT_CREATED_TITLE", "MERCHANT_PAYMENT_CREATED", "consumerName", "Tin Tin",
                        "consumerUserId", "U-9", "transactionGroupNumber", "TG-2", "amount", "1500"},
                {"Golden Rice Co", "DISTRIBUTOR_PAYMENT_CREATED_TITLE", "DISTRIBUTOR_PAYMENT_CREATED", "distributorName",
                        "Golden Rice Co", "transactionGroupNumber", "TG-3", "amount", "2500"},
                {getString(R.string.airtime_bonus_consumer_complete_cash_in), "FIRST_CASH_IN_TITLE", "FIRST_CASH_IN", "incentiveAmount", "500"},
                {getString(R.string.airtime_bonus_consumer_merchant_payment_1), "FIRST_DISTRIBUTOR_PAYMENT_TITLE", "FIRST_DISTRIBUTOR_PAYMENT", "incentiveAmount", "500"},
                {getString(R.string.airtime_bonus_consumer_merchant_payment_2), "SECOND_DISTRIBUTOR_PAYMENT_TITLE", "SECOND_DISTRIBUTOR_PAYMENT", "incentiveAmount", "500"},
                {"Acme Payroll", "PAYROLL_PAYMENT_RECEIVED_TITLE", "PAYROLL_PAYMENT_RECEIVED", "requester", "Acme Payroll", "amount", "70000"},
                {"Acme Bank", "PAYROLL_TRANSFER_TITLE", "PAYROLL_TRANSFER", "requester", "Acme Bank", "payrollAmount", "70000"},
                {"Top up and win", "REWARD_OFFER_TITLE", "ANY", "englishSummary", "Top up and win", "transactionType", "AIR_TIME_TOPUP"},
                {"Free coffee", "REWARD_GRANT_TITLE", "ANY", "englishSummary", "Free coffee", "userRewardId", "7"},
                {"Festival hours", "Festival hours", "Agents open late this week"},
        };
        Dialog previous = null;
        for (String[] p : pushes) {
            // copyOfRange drops element 0, the expected text, and passes the rest to push.
            push(java.util.Arrays.copyOfRange(p, 1, p.length));
            Dialog dialog = ShadowDialog.getLatestDialog();
            // A dismissed dialog can still be the latest one, so comparing against the previous
            // dialog proves that each push opened a new dialog.
            assertTrue(p[1], dialog != previous && dialog.isShowing());
            List<String> texts = latestDialogTexts();
            assertTrue(p[1] + " " + texts, texts.contains(p[0]));
            // The dialog is dismissed so the next row's dialog is not confused with it.
            dialog.dismiss();
            previous = dialog;
        }
    }

    @Test
    public void aDeniedCashOutKeepsItsRecordOpenLongerAndShowsItsPin() {
        signInAndOpenHome();
        assertEquals(null, AppDriver.<CashOut.Consumer>await(cb -> Session.getInstance().requestCashOut(new BigDecimal(20000), cb)));
        String pin = Session.getInstance().getCashOutPin();
        // The agent refuses the cash-out (false), and the record is read while it is still open.
        server.agentCashOut(pin, false, "A1002");
        CashOut2 before = CashOut2.getFirst("_complete=0", null);

        push("CASH_OUT_DENIED_TITLE", "CASH_OUT_DENIED_MANUAL", "amount", "20000", "cashAgentId", "A1002");

        // The denial dialog shows both the cash-out PIN and the refusing agent's id.
        assertTrue(latestDialogTexts().containsAll(List.of(pin, "A1002")));
        CashOut2 after = CashOut2.getFirst("_complete=0", null);
        assertNotNull(after);
        // Expiry is in seconds and ttl is in hours. With a ttl of 2, expires must fall within 60
        // seconds of now + 7200.
        long now = System.currentTimeMillis() / 1000;
        assertTrue(Math.abs(after.getExpires() - (now + after.getTtl() * 3600L)) < 60);
        assertTrue(after.getExpires() >= before.getExpires());
    }

    @Test
    public void aRequestTheAppHasAlreadyPolledIsDropped() {
        signInAndOpenHome();
        String tgn = server.sendInvoice(null, "+95", "9770000001", "INV-9", new BigDecimal(2500));
        // Polling first makes the app already know the invoice that the next push names by the
        // same transaction group number.
        assertEquals(null, AppDriver.<List<MoneyNotification>>await(cb -> Session.getInstance().pollNotifications(cb)));
        Dialog before = ShadowDialog.getLatestDialog();

        push("DISTRIBUTOR_PAYMENT_CREATED_TITLE", "DISTRIBUTOR_PAYMENT_CREATED", "distributorName", "Golden Rice Co",
                "transactionGroupNumber", tgn, "amount", "2500");
        // A push for the already polled group opens no dialog, so the latest dialog is still the
        // one from before.
        assertEquals(before, ShadowDialog.getLatestDialog());

        // A new group number is not known yet, so this push does open a dialog.
        push("DISTRIBUTOR_PAYMENT_CREATED_TITLE", "DISTRIBUTOR_PAYMENT_CREATED", "distributorName", "Golden Rice Co",
                "transactionGroupNumber", "TG-NEW", "amount", "2500");
        assertTrue(latestDialogTexts().contains("Golden Rice Co"));
    }

    @Test
    public void aDeniedMerchantPaymentIsResentToTheSameMerchant() {
        signInAndOpenHome();
        push("MERCHANT_PAYMENT_DENY_TITLE", "MERCHANT_PAYMENT_DENY", "merchantName", "Hla Hla",
                "merchantId", "100002", "amount", "3000");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button resends the request. The settle allows for the server round trip
        // before the home screen is read.
        AppDriver.settle(1500);
        List<String> texts = AppDriver.visibleTexts(home.get());
        assertTrue(texts.toString(), texts.contains(getString(R.string.merchant_payment_request_resent)));
    }

    // ---------------------------------------------------------------- helpers

    private static String getString(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private static int unshown() {
        // This Notification is the SDK's storage class, not Android's, so it is fully qualified.
        // The method counts rows whose _shown column is 0.
        return ie.valdenia.moneysdk.storage.Notification.getAll("_shown=0", null).size();
    }

    private static Notification systemNotification() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> all = shadowOf(manager).getAllNotifications();
        // Fails unless exactly one notification was posted, so callers can take the single one.
        assertEquals(1, all.size());
        return all.get(0);
    }

    private void signInAndOpenHome() {
        // Signs in as 9770000001 with password 135790 and then builds home through resume.
        AppDriver.signIn(server, "+95", "9770000001", "135790");
        home = Robolectric.buildActivity(HomeActivity.class).setup();
        AppDriver.settle(1500);
    }

    /** The user asks for a cash-out (as the cash-out screen does) and an agent pays it out. */
    private String cashOutCompletedByAgent(BigDecimal amount) {
        assertEquals(null, AppDriver.<CashOut.Consumer>await(cb -> Session.getInstance().requestCashOut(amount, cb)));
        return server.agentCashOut(Session.getInstance().getCashOutPin(), true, "A1001");
    }

    /** Delivers a data message to the app's messaging service, on a thread of its own as FCM does. */
    static void push(String... keysAndValues) {
        // The "from" value is fixed for every message.
        Bundle data = new Bundle();
        data.putString("from", "1234567890");
        // Pairs start after the first two arguments. For example, push("A", "B", "amount", "5000")
        // gives title=A, message=B and amount=5000. An odd number of pair entries makes
        // keysAndValues[i + 1] throw ArrayIndexOutOfBoundsException.
        for (int i = 2; i < keysAndValues.length; i += 2) {
            data.putString(keysAndValues[i], keysAndValues[i + 1]);
        }
        data.putString("title", keysAndValues[0]);
        data.putString("message", keysAndValues[1]);
        // A fresh service is created for each message.
        NotificationListener service = Robolectric.buildService(NotificationListener.class).create().get();
        // onMessageReceived runs off the test thread, and join waits for it to finish. An
        // interruption is turned into an AssertionError so the test fails.
        Thread delivery = new Thread(() -> service.onMessageReceived(new RemoteMessage(data)));
        delivery.start();
        try {
            delivery.join();
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        // The settle runs before the caller inspects dialogs or notifications.
        AppDriver.settle(300);
    }

    static List<String> latestDialogTexts() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Fails with "no dialog" when no dialog has been shown yet.
        assertNotNull("no dialog", dialog);
        List<String> texts = new ArrayList<>();
        collect(dialog.getWindow().getDecorView(), texts);
        return texts;
    }

    /**
     * Walks the view tree depth-first in child order. It collects the trimmed text of every
     * TextView, and so also of Buttons and EditTexts. Visibility is not checked, so hidden views
     * contribute text too.
     */
    private static void collect(android.view.View view, List<String> texts) {
        if (view instanceof android.widget.TextView) {
            texts.add(((android.widget.TextView) view).getText().toString().trim());
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }
}
