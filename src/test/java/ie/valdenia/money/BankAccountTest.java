/*
 * Robolectric tests that sign a seeded user in and drive the bank account screens from Home
 * against the stub server, checking the dialogs, the balances shown and the server's own balance.
 * Each test gets a fresh server on port 18080, started before it and stopped after it, so balances
 * start at the seeded values: 100,000 Ks e-money and 500,000 Ks in the bank for the first user.
 */
package ie.valdenia.money;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ie.valdenia.money.consumer.R;
import ie.valdenia.stubserver.MoneyServer;

import java.math.BigDecimal;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The linked bank (MOB) account, money moved to it and withdrawn from it. */
@RunWith(RobolectricTestRunner.class)
public class BankAccountTest {

    private MoneyServer server;

    @Before
    public void startServer() throws Exception {
        // The port is fixed, so stopping the server after each test is what lets the next test
        // start one.
        server = MoneyServer.start(18080);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void transfersToTheBankAndWithdrawsFromIt() {
        HomeActivity home = AppDriver.home(server, "9770000001", "135790");
        MoneyUi.tap(home, R.id.home_bank_account);
        assertTrue(MoneyUi.screen(home).toString(), MoneyUi.screen(home).containsAll(List.of("0012345678901", "500000.0 Ks")));

        MoneyUi.tap(home, R.id.bank_account_transfer_button);
        MoneyUi.type(home, R.id.transfer_amount_input, "10000");
        MoneyUi.tap(home, R.id.transfer_start_transfer);
        // A 10,000 transfer plus the 100 fee takes 10,100 from e-money.
        assertTrue(MoneyUi.dialogTexts().toString(), MoneyUi.dialogTexts().containsAll(List.of("10,000 Ks", "100 Ks", "10,100 Ks")));
        MoneyUi.confirm();
        // 100,000 − 10,100 leaves 89,900, while the bank gains only the 10,000 and shows 510,000.
        assertEquals("89,900 Ks", MoneyUi.text(home, R.id.emoney_balance));
        assertEquals("510,000 Ks", MoneyUi.text(home, R.id.mob_account_balance));
        // compareTo is used rather than equals, so the scale of the server's BigDecimal does not
        // matter.
        assertEquals(0, new BigDecimal("89900").compareTo(server.balance("+95", "9770000001")));
        assertEquals("89,900 Ks", MoneyUi.balance(home));

        MoneyUi.tap(home, R.id.button_view_mob_account);
        assertTrue(MoneyUi.screen(home).toString(), MoneyUi.screen(home).contains("510000.0 Ks"));
        MoneyUi.tap(home, R.id.bank_account_withdraw_button);
        MoneyUi.type(home, R.id.withdraw_amount_input, "5000");
        MoneyUi.tap(home, R.id.withdraw_start_withdraw);
        assertTrue(MoneyUi.dialogTexts().toString(), MoneyUi.dialogTexts().containsAll(List.of("Confirm withdrawal", "5,000 Ks")));
        MoneyUi.confirm();
        // The withdrawal carries no fee: 89,900 + 5,000 = 94,900 in e-money and 510,000 − 5,000 =
        // 505,000 in the bank.
        assertEquals("94,900 Ks", MoneyUi.text(home, R.id.emoney_balance));
        assertEquals("505,000 Ks", MoneyUi.text(home, R.id.mob_account_balance));
        assertEquals(0, new BigDecimal("94900").compareTo(server.balance("+95", "9770000001")));
        assertEquals("94,900 Ks", MoneyUi.balance(home));
    }

    @Test
    public void refusesMovesBeyondEitherBalanceAndBelowTheMinimum() {
        HomeActivity home = AppDriver.home(server, "9770000001", "135790");
        MoneyUi.tap(home, R.id.home_bank_account);
        MoneyUi.tap(home, R.id.bank_account_transfer_button);
        MoneyUi.type(home, R.id.transfer_amount_input, "200000");
        MoneyUi.tap(home, R.id.transfer_start_transfer);
        // 200,000 + 1,000 fee against a balance of 100,000: the typed amount, the fee, their sum
        // and the 101,000 short, to cash in.
        assertTrue(MoneyUi.dialogTexts().toString(), MoneyUi.dialogTexts().containsAll(
                List.of("Insufficient funds", "200,000 Ks", "1,000 Ks", "201,000 Ks",
                        "Cash in 101,000 Ks at an agent to make this transfer.")));
        MoneyUi.tapInDialog(R.id.btn_dismiss);

        // Back leaves the transfer form for the bank account screen, where the withdraw button is.
        home.onBackPressed();
        MoneyUi.settle();
        MoneyUi.tap(home, R.id.bank_account_withdraw_button);
        MoneyUi.type(home, R.id.withdraw_amount_input, "600000");
        MoneyUi.tap(home, R.id.withdraw_start_withdraw);
        // 600,000 against the bank account's 500,000: the 100,000 short, to deposit.
        assertTrue(MoneyUi.dialogTexts().toString(), MoneyUi.dialogTexts().containsAll(List.of("Insufficient funds", "600,000 Ks",
                "Deposit 100,000 Ks into your bank account to make this withdrawal.")));
        MoneyUi.tapInDialog(R.id.btn_dismiss);

        // 500 is below the minimum; the amount is retyped without leaving the form.
        MoneyUi.type(home, R.id.withdraw_amount_input, "500");
        MoneyUi.tap(home, R.id.withdraw_start_withdraw);
        assertTrue(MoneyUi.dialogTexts().toString(),
                MoneyUi.dialogTexts().contains(home.getString(R.string.bank_account_error_min_amount_threshold)));
        // None of the three attempts moved money, so the seeded 100,000 still stands.
        assertEquals(0, new BigDecimal("100000").compareTo(server.balance("+95", "9770000001")));
    }

    @Test
    public void saysWhenNoBankAccountIsSetUp() {
        // The second seeded user has no linked bank account.
        HomeActivity home = AppDriver.home(server, "9770000002", "246801");
        MoneyUi.tap(home, R.id.home_bank_account);
        assertTrue(MoneyUi.screen(home).toString(), MoneyUi.screen(home).contains(home.getString(R.string.bank_account_not_configured_text)));
    }
}
