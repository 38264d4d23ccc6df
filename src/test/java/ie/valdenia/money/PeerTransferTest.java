/*
 * Drives the consumer app's send-money screen end to end against a local MoneyServer. One test
 * sends to a saved phone contact and checks the verify dialog, both server balances and the
 * balance the app shows. The other walks through three refusals and checks that nothing moved. A
 * server is started before every test and stopped after it, and each test signs in through
 * AppDriver.home before any screen is touched.
 */
package ie.valdenia.money;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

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
import org.robolectric.RuntimeEnvironment;

/** Sending money to another user. */
@RunWith(RobolectricTestRunner.class)
public class PeerTransferTest {

    /**
     * Written only in startServer and read by the tests to query balances; each test gets a server
     * started just for it.
     */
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
    public void sendsMoneyToAContact() {
        HomeActivity home = AppDriver.home(server, "9770000001", "135790");
        // A phone contact, as the contacts sync keeps it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        // Saving a contact lets the mobile field offer it as a suggestion when part of its display
        // name is typed.
        Contact hla = new Contact();
        hla.setDisplayName("Hla Hla");
        hla.setNumber("+95 9770000002");
        hla.save();

        MoneyUi.tap(home, R.id.home_funds_transfer);
        assertEquals("+95", MoneyUi.text(home, R.id.transfer_peer_country_code));
        MoneyUi.pickSuggestion(home, R.id.transfer_peer_mobile_input, "Hla");
        // The picked contact's plus sign and space are dropped: the field holds the country digits
        // and the number run together, while the country code shows in its own field.
        assertEquals("959770000002", MoneyUi.text(home, R.id.transfer_peer_mobile_input));
        MoneyUi.type(home, R.id.transfer_amount_input, "10000");
        MoneyUi.type(home, R.id.transfer_reason_input, "Lunch");
        MoneyUi.tap(home, R.id.transfer_start_transfer);

        // The verify step names the recipient and shows the fee and the balance after it.
        List<String> verify = MoneyUi.dialogTexts();
        // Worked numbers: a balance of 100,000, less the 10,000 sent and a 100 fee, leaves 89,900.
        assertTrue(verify.toString(), verify.containsAll(List.of("Hla Hla", "10,000 Ks", "100 Ks", "89,900 Ks")));
        MoneyUi.confirm();

        assertTrue(MoneyUi.screen(home).toString(), MoneyUi.screen(home).contains("Transfer complete"));
        // compareTo rather than equals, since BigDecimal.equals also compares scale.
        assertEquals(0, new BigDecimal("89900").compareTo(server.balance("+95", "9770000001")));
        // The recipient's side is read from the server too, so the transfer is checked as booked
        // on both accounts.
        assertEquals(0, new BigDecimal("60000").compareTo(server.balance("+95", "9770000002")));
        assertEquals("89,900 Ks", MoneyUi.balance(home));
    }

    @Test
    public void refusesInsufficientFundsAnUnknownNumberAndOneself() {
        HomeActivity home = AppDriver.home(server, "9770000001", "135790");
        MoneyUi.tap(home, R.id.home_funds_transfer);
        TextInputLayout mobileWrapper = home.findViewById(R.id.transfer_peer_mobile_wrapper);

        // The mobile and amount inputs are reused for every step below, so each step overwrites
        // only what it types.
        MoneyUi.type(home, R.id.transfer_peer_mobile_input, "9770000002");
        MoneyUi.type(home, R.id.transfer_amount_input, "200000");
        MoneyUi.tap(home, R.id.transfer_start_transfer);
        // Denied: what the transfer would leave (100,000 - 200,000 - 1,000 fee).
        assertTrue(MoneyUi.dialogTexts().toString(), MoneyUi.dialogTexts().containsAll(List.of("Hla Hla", "-101,000 Ks")));
        MoneyUi.confirm();

        // An unknown number is caught on the form, with the error on the mobile wrapper. The
        // amount typed here stays for the next step.
        MoneyUi.type(home, R.id.transfer_peer_mobile_input, "9790009999");
        MoneyUi.type(home, R.id.transfer_amount_input, "1000");
        MoneyUi.tap(home, R.id.transfer_start_transfer);
        assertEquals(home.getString(R.string.transfer_error_mobile), String.valueOf(mobileWrapper.getError()));

        // Only the mobile changes, so this tap reuses the 1,000 amount; the signed-in user's own
        // number is refused on the same wrapper.
        MoneyUi.type(home, R.id.transfer_peer_mobile_input, "9770000001");
        MoneyUi.tap(home, R.id.transfer_start_transfer);
        assertEquals(home.getString(R.string.transfer_error_self), String.valueOf(mobileWrapper.getError()));

        // Neither the refused transfer nor the form errors changed the balance, on the server or
        // in the app.
        assertEquals(0, new BigDecimal("100000").compareTo(server.balance("+95", "9770000001")));
        assertEquals("100,000 Ks", MoneyUi.balance(home));
    }
}
