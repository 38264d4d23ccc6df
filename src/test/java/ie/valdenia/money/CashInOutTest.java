/*
 * Drives the cash-in and cash-out screens end to end through the UI helpers, against a stub money
 * server started for each test and stopped after it. Every test signs in the same account. The
 * assertions take its starting balance to be 100,000 Ks. Each test opens the cash services tabs
 * through the helpers below and checks both what the screen shows and the balance the server
 * reports. The server's agent hook plays the agent who completes a cash-in, so a pending
 * transaction can move on without a second device.
 */
package ie.valdenia.money;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ImageView;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.textfield.TextInputLayout;

import ie.valdenia.money.consumer.R;
import ie.valdenia.stubserver.MoneyServer;

import java.math.BigDecimal;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Cash in and cash out at an agent, played by the server's agent hooks. */
@RunWith(RobolectricTestRunner.class)
public class CashInOutTest {

    /**
     * Started before and stopped after every test, so balances and pending transactions never
     * carry over from one test to the next.
     */
    private MoneyServer server;

    @Before
    public void startServer() throws Exception {
        // The port is fixed, so each test's server must be stopped in the @After before the next
        // test starts one on the same port.
        server = MoneyServer.start(18080);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Home's cash tile, "I am with a cash agent": the cash services tabs, Cash in first. */
    private static void openCashServices(HomeActivity home) {
        MoneyUi.tap(home, R.id.home_cash_services);
        MoneyUi.tapInDialog(R.id.with_cash_agent);
    }

    /**
     * Cash out is the second tab, at index 1. The services open on Cash in, so this tab is tapped
     * after the dialog choice.
     */
    private static void openCashOut(HomeActivity home) {
        openCashServices(home);
        TabLayout tabs = home.findViewById(R.id.cash_services_tab_layout);
        MoneyUi.tap(tabs.getTabAt(1).view);
    }

    private static void back(HomeActivity home) {
        // Settling after the back press lets the screen change finish before the next tap.
        home.onBackPressed();
        MoneyUi.settle();
    }

    @Test
    public void cashInShowsPinQrAndExpiryStaysPendingAndIsCancelled() {
        HomeActivity home = AppDriver.home(server, "9770000001", "135790");
        openCashServices(home);
        MoneyUi.type(home, R.id.cash_in_input_amount, "20000");
        MoneyUi.tap(home, R.id.cash_in_button);
        // The confirmation dialog shows the typed amount with a thousands separator: 20000 appears
        // as 20,000 Ks.
        assertTrue(MoneyUi.dialogTexts().toString(), MoneyUi.dialogTexts().contains("20,000 Ks"));
        MoneyUi.confirm();

        String pin = MoneyUi.text(home, R.id.cash_in_pin);
        // A pending cash-in is known by a six-digit PIN, the value the agent hook later takes.
        assertTrue(pin, pin.matches("\\d{6}"));
        // A fresh cash-in shows the full 24:00 window, because no clock time passes in between.
        assertEquals("24:00 remaining", MoneyUi.text(home, R.id.cash_in_expiration));
        assertNotNull(((ImageView) home.findViewById(R.id.cash_in_qr_code)).getDrawable());

        // Still pending when the screen is opened again.
        back(home);
        openCashServices(home);
        // Reopening the screen shows the same PIN, so the pending cash-in was reloaded rather than
        // replaced by a new one.
        assertEquals(pin, MoneyUi.text(home, R.id.cash_in_pin));
        MoneyUi.tap(home, R.id.cash_in_cancel);
        assertTrue(home.findViewById(R.id.cash_in_new_cash_in_controls).isShown());
        // After the cancel, the agent hook throws for that PIN, which shows the cancel reached the
        // server.
        assertThrows("nothing left for an agent", RuntimeException.class, () -> server.agentCashIn(pin, true, "A1001"));
        // A cash-in never debits, so the balance stays at the starting 100,000 Ks.
        assertEquals("100,000 Ks", MoneyUi.balance(home));
    }

    @Test
    public void anAgentCompletesTheCashInItCanNoLongerBeCancelledAndANewOneFollows() {
        HomeActivity home = AppDriver.home(server, "9770000001", "135790");
        openCashServices(home);
        MoneyUi.type(home, R.id.cash_in_input_amount, "20000");
        MoneyUi.tap(home, R.id.cash_in_button);
        MoneyUi.confirm();
        // The agent hook completes the cash-in and returns its transaction id, which the
        // completion push below carries.
        String tgn = server.agentCashIn(MoneyUi.text(home, R.id.cash_in_pin), true, "A1001");

        // A cancel after completion is met with a refusal dialog, not ignored.
        MoneyUi.tap(home, R.id.cash_in_cancel);
        assertTrue(MoneyUi.dialogTexts().toString(), MoneyUi.dialogTexts().contains("Cancellation denied"));
        MoneyUi.confirm();

        back(home);
        // The screen's balance updates only after a pull-to-refresh. The server already holds
        // 100,000 + 20,000 = 120,000.
        MoneyUi.pullToRefresh(home);
        assertEquals(0, new BigDecimal("120000").compareTo(server.balance("+95", "9770000001")));
        assertEquals("120,000 Ks", MoneyUi.balance(home));

        // The agent's completion push arrives; the Cash in tab then offers a new cash-in.
        PushNotificationsTest.push("CASH_IN_COMPLETE_TITLE", "CASH_IN_COMPLETE_APPROVED", "amount", "20000",
                "agentId", "A1001", "newUserBalance", "120000", "transactionId", tgn);
        // This dismisses the dialog that the push raised.
        MoneyUi.confirm();
        openCashServices(home);
        // The new cash-in controls show only once the push has reported the completion.
        assertTrue(home.findViewById(R.id.cash_in_new_cash_in_controls).isShown());
    }

    @Test
    public void cashOutShowsItsFeeFirstHoldsTheMoneyAndIsCancelled() {
        HomeActivity home = AppDriver.home(server, "9770000001", "135790");
        openCashOut(home);
        MoneyUi.type(home, R.id.cash_out_input_amount, "20000");
        MoneyUi.tap(home, R.id.cash_out_button);
        List<String> confirm = MoneyUi.dialogTexts();
        // The fee is shown before confirming: 100,000 − 20,000 − 200 leaves 79,800 Ks.
        assertTrue(confirm.toString(), confirm.containsAll(List.of("Confirm cash-out", "20,000 Ks", "200 Ks", "79,800 Ks")));
        MoneyUi.confirm();

        View pending = home.findViewById(R.id.cash_out_pending);
        assertTrue(pending.isShown());
        assertTrue(MoneyUi.text(home, R.id.cash_out_pin).matches("\\d{6}"));
        assertEquals("200 Ks", MoneyUi.text(home, R.id.cash_out_fee));
        assertNotNull(((ImageView) home.findViewById(R.id.cash_out_qr_code)).getDrawable());
        // The server holds the money as soon as the cash-out is pending. compareTo ignores
        // BigDecimal scale, which equals would not.
        assertEquals(0, new BigDecimal("79800").compareTo(server.balance("+95", "9770000001")));
        assertEquals("79,800 Ks", MoneyUi.balance(home));

        MoneyUi.tap(home, R.id.cash_out_cancel_cashout);
        assertTrue(MoneyUi.dialogTexts().toString(), MoneyUi.dialogTexts().containsAll(List.of("Cash-out cancelled", "100,000 Ks")));
        MoneyUi.confirm();
        assertTrue(home.findViewById(R.id.cash_out_controls).isShown());
        // The cancel returns both the amount and the fee, back to 100,000.
        assertEquals(0, new BigDecimal("100000").compareTo(server.balance("+95", "9770000001")));
        assertEquals("100,000 Ks", MoneyUi.balance(home));
    }

    @Test
    public void refusesACashInBelowTheMinimumAndACashOutBeyondTheBalance() {
        HomeActivity home = AppDriver.home(server, "9770000001", "135790");
        openCashServices(home);
        MoneyUi.type(home, R.id.cash_in_input_amount, "500");
        MoneyUi.tap(home, R.id.cash_in_button);
        MoneyUi.confirm();
        // The error is read from the amount field's wrapper and compared with the app's own
        // string, so the test does not depend on its wording.
        assertEquals(home.getString(R.string.cash_in_min_amount_threshold),
                String.valueOf(((TextInputLayout) home.findViewById(R.id.cash_in_input_amount_wrapper)).getError()));

        TabLayout tabs = home.findViewById(R.id.cash_services_tab_layout);
        MoneyUi.tap(tabs.getTabAt(1).view);
        MoneyUi.type(home, R.id.cash_out_input_amount, "150000");
        MoneyUi.tap(home, R.id.cash_out_button);
        // 150,000 is more than the 100,000 balance, and the dialog names both amounts.
        assertTrue(MoneyUi.dialogTexts().toString(),
                MoneyUi.dialogTexts().containsAll(List.of("Insufficient funds", "100,000 Ks", "150,000 Ks")));
        // The balance is unchanged, so nothing was held for the refused cash-out.
        assertEquals(0, new BigDecimal("100000").compareTo(server.balance("+95", "9770000001")));
    }
}
