/*
 * Robolectric tests that sign an account in against a stub money server, open the QR code screen
 * and answer the pay requests it shows as dialogs. Each test then checks the balance twice: once
 * on the server and once on the home screen. The expected figures assume account 9770000001 starts
 * at 100,000 Ks and 9770000002 at 50,000 Ks. A server is started on port 18080 before each test
 * and stopped after it.
 */
package ie.valdenia.money;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ie.valdenia.money.consumer.R;
import ie.valdenia.moneysdk.Session;
import ie.valdenia.stubserver.MoneyServer;

import java.math.BigDecimal;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Requests to pay that reach the user while the QR code screen polls: a distributor's
 * invoice and a customer's payment to a merchant, answered from their dialogs.
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentRequestTest {

    /**
     * Replaced by startServer before every test.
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

    /**
     * setup() drives the activity through create, start and resume. MoneyUi.settle then runs
     * before any dialog is read.
     */
    private static MyQRCodeActivity openMyQrCode() {
        MyQRCodeActivity qr = Robolectric.buildActivity(MyQRCodeActivity.class).setup().get();
        MoneyUi.settle();
        return qr;
    }

    @Test
    public void paysOneDistributorInvoiceAndDeniesTheNext() {
        HomeActivity home = AppDriver.home(server, "9770000001", "135790");
        server.sendInvoice("dist-001", "+95", "9770000001", "INV-7001", new BigDecimal("30000"));
        openMyQrCode();
        assertTrue(MoneyUi.dialogTexts().toString(), MoneyUi.dialogTexts().containsAll(List.of("Shwe Drinks Distribution", "30,000 Ks")));
        MoneyUi.tapInDialog(R.id.btn_pay_now);
        assertTrue(MoneyUi.dialogTexts().toString(), MoneyUi.dialogTexts().containsAll(List.of("Payment complete", "70,000 Ks")));
        MoneyUi.confirm();
        // compareTo is used because BigDecimal.equals also compares scale, so 70000 and 70000.00
        // would differ. Here 100,000 minus the 30,000 invoice leaves 70,000.
        assertEquals(0, new BigDecimal("70000").compareTo(server.balance("+95", "9770000001")));

        // The next invoice arrives with the next poll, ten seconds on.
        server.sendInvoice("dist-001", "+95", "9770000001", "INV-7002", new BigDecimal("12000"));
        MoneyUi.waitSeconds(10);
        MoneyUi.tapInDialog(R.id.btn_deny);
        assertTrue(MoneyUi.dialogTexts().toString(), MoneyUi.dialogTexts().containsAll(List.of("Payment declined", "12,000 Ks")));
        MoneyUi.confirm();
        // The denied 12,000 invoice is never debited, so the balance stays at 70,000.
        assertEquals(0, new BigDecimal("70000").compareTo(server.balance("+95", "9770000001")));
        assertEquals("70,000 Ks", MoneyUi.balance(home));
    }

    @Test
    public void aMerchantAcceptsOneCustomerPaymentAndDeniesAnother() {
        // Aung Min, a customer, asks twice to pay the merchant Hla Hla, through the app's SDK.
        AppDriver.home(server, "9770000001", "135790");
        // The first account sends 5,000 and then 7,000 to the second account's number. A null
        // result from await is what the test counts as a sent request.
        assertNull(AppDriver.<Void>await(cb -> Session.getInstance().sendMoney("+95", "9770000002", null, new BigDecimal("5000"), cb)));
        assertNull(AppDriver.<Void>await(cb -> Session.getInstance().sendMoney("+95", "9770000002", null, new BigDecimal("7000"), cb)));

        // The merchant's own home screen is kept, because its balance is read at the end.
        HomeActivity home = AppDriver.home(server, "9770000002", "246801");
        openMyQrCode();
        // Her own invoice comes first; she pays it later.
        MoneyUi.tapInDialog(R.id.btn_pay_later);
        assertTrue(MoneyUi.dialogTexts().toString(), MoneyUi.dialogTexts().containsAll(List.of("Aung Min", "5,000 Ks")));
        MoneyUi.confirm();
        assertTrue(MoneyUi.dialogTexts().toString(), MoneyUi.dialogTexts().contains("Payment complete"));
        MoneyUi.confirm();
        assertTrue(MoneyUi.dialogTexts().toString(), MoneyUi.dialogTexts().containsAll(List.of("Aung Min", "7,000 Ks")));
        // The negative button denies the 7,000 request.
        MoneyUi.press(android.content.DialogInterface.BUTTON_NEGATIVE);
        assertTrue(MoneyUi.dialogTexts().toString(), MoneyUi.dialogTexts().contains("Payment denied"));
        MoneyUi.confirm();

        // The customer pays only the accepted 5,000, so 100,000 becomes 95,000. The merchant gains
        // it, so 50,000 becomes 55,000.
        assertEquals(0, new BigDecimal("95000").compareTo(server.balance("+95", "9770000001")));
        assertEquals(0, new BigDecimal("55000").compareTo(server.balance("+95", "9770000002")));
        // The home screen was built before the payment, so it is refreshed before its balance is
        // read.
        MoneyUi.pullToRefresh(home);
        assertEquals("55,000 Ks", MoneyUi.balance(home));
    }

    @Test
    public void refusesAnInvoiceBeyondTheBalance() {
        HomeActivity home = AppDriver.home(server, "9770000001", "135790");
        server.sendInvoice("dist-001", "+95", "9770000001", "INV-7003", new BigDecimal("150000"));
        openMyQrCode();
        // 150,000 is more than the 100,000 balance, so paying ends in a denied dialog and nothing
        // is debited.
        MoneyUi.tapInDialog(R.id.btn_pay_now);
        assertTrue(MoneyUi.dialogTexts().toString(), MoneyUi.dialogTexts().containsAll(List.of("Payment denied", "150,000 Ks")));
        assertEquals(0, new BigDecimal("100000").compareTo(server.balance("+95", "9770000001")));
        assertEquals("100,000 Ks", MoneyUi.balance(home));
    }
}
