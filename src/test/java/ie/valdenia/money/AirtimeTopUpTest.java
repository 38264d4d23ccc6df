/*
 * Drives the airtime screen from Home through the MoneyUi helpers against the stub server. It
 * checks the confirm dialogs, the balance on screen and on the server, and the number checks. The
 * account starts at 100,000 Ks, as the untouched balance in the second test shows.
 */
package ie.valdenia.money;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.android.material.textfield.TextInputLayout;

import ie.valdenia.money.consumer.R;
import ie.valdenia.moneysdk.storage.Contact;
import ie.valdenia.stubserver.MoneyServer;

import java.math.BigDecimal;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Airtime for one's own number and for a contact, and a top-up the operator still processes. */
@RunWith(RobolectricTestRunner.class)
public class AirtimeTopUpTest {

    private MoneyServer server;

    @Before
    public void startServer() throws Exception {
        server = MoneyServer.start(18080);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void topsUpOwnNumberThenAContactWhoseTopUpStaysPending() {
        HomeActivity home = AppDriver.home(server, "9770000001", "135790");
        MoneyUi.tap(home, R.id.home_airtime_topup);
        MoneyUi.tap(home, R.id.btn5k);
        List<String> confirm = MoneyUi.dialogTexts();
        // The own-number dialog names the signed-in user, the own number and the 5,000 Ks amount.
        assertTrue(confirm.toString(), confirm.containsAll(List.of("Confirm top-up",
                "The airtime will be added to your own mobile number.", "Aung Min", "+95 9770000001", "5,000 Ks")));
        // The first confirm buys the top-up. The second closes the completion dialog.
        MoneyUi.confirm();
        assertTrue(MoneyUi.dialogTexts().toString(), MoneyUi.dialogTexts().contains("Top-up complete"));
        MoneyUi.confirm();
        // compareTo rather than equals, so a scale difference such as 95000.00 still matches:
        // 100,000 − 5,000 = 95,000.
        assertEquals(0, new BigDecimal("95000").compareTo(server.balance("+95", "9770000001")));
        assertEquals("95,000 Ks", MoneyUi.balance(home));

        // A contact on an operator that confirms top-ups a few minutes later.
        Contact koKo = new Contact();
        koKo.setDisplayName("Ko Ko");
        koKo.setNumber("+95 9250000001");
        // Saved locally so the number field can offer it as a suggestion.
        koKo.save();
        MoneyUi.tap(home, R.id.home_airtime_topup);
        MoneyUi.tap(home, R.id.txtTopupOtherNumber);
        MoneyUi.pickSuggestion(home, R.id.mobile, "Ko");
        // Picking the suggestion fills the number without the plus or the space, so "+95
        // 9250000001" becomes "959250000001".
        assertEquals("959250000001", MoneyUi.text(home, R.id.mobile));
        MoneyUi.type(home, R.id.recipient_name, "Ko Ko");
        MoneyUi.tap(home, R.id.btn3k);
        assertTrue(MoneyUi.dialogTexts().toString(), MoneyUi.dialogTexts().containsAll(List.of(
                home.getString(R.string.airtime_confirm_purchase_other_mobile_description), "Ko Ko", "+95 9250000001", "3,000 Ks")));
        MoneyUi.confirm();
        MoneyUi.confirm();
        // 95,000 − 3,000 = 92,000, charged even though the operator has not yet confirmed.
        assertEquals("92,000 Ks", MoneyUi.balance(home));

        MoneyUi.tap(home, R.id.home_airtime_topup);
        // Reopening top-up while the contact's top-up is still pending shows the pending notice.
        assertTrue(MoneyUi.screen(home).toString(), MoneyUi.screen(home).contains("A top-up is still being processed"));
        // Moving the stub's clock on lets the operator's delayed confirmation come due.
        server.advanceClock(300);
        MoneyUi.tap(home, R.id.airtime_pending_try_again);
        assertTrue(home.findViewById(R.id.topupLayout).isShown());
        // Still 92,000, so settling the pending top-up charged nothing more.
        assertEquals(0, new BigDecimal("92000").compareTo(server.balance("+95", "9770000001")));
    }

    @Test
    public void refusesANumberNotStartingWith9AndOneNoOperatorServes() {
        HomeActivity home = AppDriver.home(server, "9770000001", "135790");
        MoneyUi.tap(home, R.id.home_airtime_topup);
        TextInputLayout mobileWrapper = home.findViewById(R.id.input_mobile_wrapper);
        MoneyUi.tap(home, R.id.txtTopupOtherNumber);
        MoneyUi.type(home, R.id.recipient_name, "Ko Ko");

        // The number does not start with 9, so it is refused on the spot with no dialog to
        // confirm.
        MoneyUi.type(home, R.id.mobile, "812345678");
        MoneyUi.tap(home, R.id.btn1k);
        assertEquals(home.getString(R.string.airtime_top_up_invalid_mobile_start), String.valueOf(mobileWrapper.getError()));

        // This number starts with 9, so it passes the local check and reaches confirmation. It is
        // refused only after confirm.
        MoneyUi.type(home, R.id.mobile, "9130000001");
        MoneyUi.tap(home, R.id.btn1k);
        MoneyUi.confirm();
        assertEquals(home.getString(R.string.airtime_top_up_invalid_mobile), String.valueOf(mobileWrapper.getError()));
        // Neither refused number cost anything on the server or on screen.
        assertEquals(0, new BigDecimal("100000").compareTo(server.balance("+95", "9770000001")));
        assertEquals("100,000 Ks", MoneyUi.balance(home));
    }
}
