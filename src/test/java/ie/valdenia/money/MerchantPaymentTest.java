/*
 * Tests an online shop's pay flow against a MoneyServer. A payment link either opens the app
 * through LaunchActivity or is scanned on Home's merchant payment screen. Home then shows the shop
 * and the amount, with confirm and cancel. Each test signs in the same user, whose balance starts
 * at 100,000 Ks, and checks both the server's balance and Home's balance line after the answer. A
 * paid link sends the user back to the shop's callback link a few seconds later.
 */
package ie.valdenia.money;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import ie.valdenia.money.consumer.R;
import ie.valdenia.stubserver.MoneyServer;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.util.List;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Paying an online shop, from a payment link and from Home by scanning its QR code. */
@RunWith(RobolectricTestRunner.class)
public class MerchantPaymentTest {

    /** The shop's own link the app returns to once paid. */
    private static final String CALLBACK = "mingalashop://paid?order=42";

    private MoneyServer server;

    @Before
    public void startServer() throws Exception {
        server = MoneyServer.start(18080);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private static String payLink(String amount, String order) {
        // Puts the amount in a, the order in sig and a fixed time in time. Uri.encode escapes the
        // callback's ':', '/', '?' and '=' so they stay inside the cbk value instead of splitting
        // the outer query. payLink("15000", "ORDER42") asks for 15,000 Ks.
        return "ongo://pay?a=" + amount + "&mid=EM1001&tid=T7&cbk=" + Uri.encode(CALLBACK) + "&sig=" + order + "&time=1700000000";
    }

    /** Opens the scanner of the Home payment screen; the camera is allowed. */
    private static void openScanner(HomeActivity home) {
        // The camera permission is granted before the scan button is tapped.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        MoneyUi.tap(home, R.id.home_merchant_payment);
        MoneyUi.tap(home, R.id.btn_scan_qr);
    }

    /** The scanner's camera sees a QR code. */
    private static void scan(HomeActivity home, String code) throws ReflectiveOperationException {
        ZXingScannerView scanner = home.findViewById(R.id.qr_scanner);
        // ZXingScannerView keeps its result handler in the private field mResultHandler. Reading
        // that field lets the test hand over a decoded QR code without any camera frame.
        Field handler = ZXingScannerView.class.getDeclaredField("mResultHandler");
        handler.setAccessible(true);
        ((ZXingScannerView.ResultHandler) handler.get(scanner)).handleResult(new Result(code, null, null, BarcodeFormat.QR_CODE));
        MoneyUi.settle();
    }

    @Test
    public void paysFromALinkAndReturnsToTheShop() throws Exception {
        // The shop's link opens the app, which asks for sign-in first.
        Activity launch = Robolectric.buildActivity(LaunchActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(payLink("15000", "ORDER42")))).setup().get();
        // With no one signed in, the link first leads to the login screen. AppDriver.home then
        // signs in, and Home shows the pending payment.
        assertEquals(LoginActivityV2.class.getName(), shadowOf(launch).getNextStartedActivity().getComponent().getClassName());
        HomeActivity home = AppDriver.home(server, "9770000001", "135790");

        assertTrue(MoneyUi.screen(home).toString(), MoneyUi.screen(home).containsAll(List.of("Mingala Online Shop", "15,000 Ks")));
        MoneyUi.tap(home, R.id.btnConfirm);
        assertTrue(home.findViewById(R.id.successLayout).isShown());
        // 100,000 less the 15,000 paid leaves 85,000. compareTo is used so that the scale of the
        // server's value, such as 85000.00, does not matter.
        assertEquals(0, new BigDecimal("85000").compareTo(server.balance("+95", "9770000001")));
        assertEquals("85,000 Ks", MoneyUi.balance(home));

        // A few seconds later the shop's link is opened and the app steps aside.
        MoneyUi.waitSeconds(5);
        // After the wait, Home starts a VIEW intent for the shop's callback link and finishes
        // itself.
        Intent back = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, back.getAction());
        assertEquals(CALLBACK, back.getDataString());
        assertTrue(home.isFinishing());
    }

    @Test
    public void cancelsAScannedPaymentFromHome() throws Exception {
        HomeActivity home = AppDriver.home(server, "9770000001", "135790");
        openScanner(home);
        scan(home, payLink("15000", "ORDER43"));
        assertTrue(MoneyUi.screen(home).toString(), MoneyUi.screen(home).contains("Mingala Online Shop"));

        // Cancelling shows the denied screen with a retry button and moves no money.
        MoneyUi.tap(home, R.id.btnCancel);
        assertTrue(MoneyUi.screen(home).toString(), MoneyUi.screen(home).contains(home.getString(R.string.ongo_pay_payment_denied_title)));
        assertTrue(home.findViewById(R.id.btnRetry).isShown());
        assertEquals(0, new BigDecimal("100000").compareTo(server.balance("+95", "9770000001")));
        assertEquals("100,000 Ks", MoneyUi.balance(home));
    }

    @Test
    public void refusesAPaymentBeyondTheBalanceAndOneThatExpired() throws Exception {
        HomeActivity home = AppDriver.home(server, "9770000001", "135790");
        openScanner(home);
        scan(home, payLink("500000", "ORDER44"));
        // 500,000 is more than the 100,000 balance, so the refusal appears right after the scan.
        assertTrue(MoneyUi.screen(home).toString(), MoneyUi.screen(home).contains(home.getString(R.string.ongo_pay_insufficient_funds_title)));

        // Retry leads back to scanning for the next link.
        MoneyUi.tap(home, R.id.btnRetry);
        scan(home, payLink("15000", "ORDER45"));
        // Sixteen minutes pass on the server's clock between the scan and the confirm. The server
        // then refuses the payment as expired and leaves the balance untouched.
        server.advanceClock(16 * 60);
        MoneyUi.tap(home, R.id.btnConfirm);
        assertTrue(MoneyUi.screen(home).toString(), MoneyUi.screen(home).contains(home.getString(R.string.ongo_pay_transaction_expired_title)));
        assertEquals(0, new BigDecimal("100000").compareTo(server.balance("+95", "9770000001")));
    }
}
