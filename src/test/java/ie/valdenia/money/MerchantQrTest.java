/*
 * Covers a user's merchant screen, reached through HomeActivity.showMerchant, and the My QR code
 * screen, against a MoneyServer. A user without a merchant id requests one and is shown it along
 * with a QR code image; a user who already has one sees it at once. The second test uses
 * DeepLinksTest's helpers to scan the code's bitmap on another user's transfer screen, where it
 * fills in the recipient.
 */
package ie.valdenia.money;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import ie.valdenia.money.consumer.R;
import ie.valdenia.stubserver.MoneyServer;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Becoming a merchant and being paid by a scan of its code, and the user's own QR code screen. */
@RunWith(RobolectricTestRunner.class)
public class MerchantQrTest {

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
    public void becomesAMerchantAndShowsTheMerchantQr() {
        HomeActivity home = AppDriver.home(server, "9770000001", "135790");
        // The profile screen's merchant row (ProfileFragment's only way here) makes this call.
        home.showMerchant();
        MoneyUi.settle();
        assertTrue(MoneyUi.screen(home).toString(), MoneyUi.screen(home).contains("Become a merchant"));

        MoneyUi.tap(home, R.id.consumer_merchant_request);
        String merchantId = MoneyUi.text(home, R.id.consumer_merchant_id);
        // Any six digits pass, since the value is the server's choice.
        assertTrue(merchantId, merchantId.matches("\\d{6}"));
        assertNotNull(((ImageView) home.findViewById(R.id.consumer_merchant_qr)).getDrawable());

        // Opened again, the screen shows the same id at once.
        home.onBackPressed();
        MoneyUi.settle();
        home.showMerchant();
        MoneyUi.settle();
        assertEquals(merchantId, MoneyUi.text(home, R.id.consumer_merchant_id));
    }

    @Test
    public void anotherUserScansTheMerchantQrIntoTheRecipient() throws Exception {
        HomeActivity merchant = AppDriver.home(server, "9770000002", "246801");
        merchant.showMerchant();
        MoneyUi.settle();
        // This user is already a merchant in the server's data, with id 100002.
        assertEquals("100002", MoneyUi.text(merchant, R.id.consumer_merchant_id));
        Bitmap qr = ((BitmapDrawable) ((ImageView) merchant.findViewById(R.id.consumer_merchant_qr)).getDrawable()).getBitmap();

        // The camera is set up before the scanning user's Home opens.
        DeepLinksTest.withCamera();
        HomeActivity home = AppDriver.home(server, "9770000001", "135790");
        MoneyUi.tap(home, R.id.home_funds_transfer);
        DeepLinksTest.scanOnTransferScreen(home, qr);
        // The recipient field receives the merchant id read from the scanned image.
        assertEquals("100002", MoneyUi.text(home, R.id.transfer_peer_mobile_input));
    }

    @Test
    public void myQrCodeShowsTheNumberAndARequestArrivingWhileOpen() throws Exception {
        HomeActivity home = AppDriver.home(server, "9770000002", "246801");
        shadowOf(home).clickMenuItem(R.id.action_my_qr_code);
        Activity qr = AppDriver.follow(home, 1);
        // The activity started from the menu item must be the My QR code screen.
        assertEquals(MyQRCodeActivity.class, qr.getClass());
        MoneyUi.settle();
        // The number is shown with its country code, separated by a space.
        assertEquals("+95 9770000002", MoneyUi.text(qr, R.id.my_qr_mobile_number));
        assertNotNull(((ImageView) qr.findViewById(R.id.my_qr_code)).getDrawable());
        // Hla Hla's pending invoice arrives with the first poll.
        List<String> request = MoneyUi.dialogTexts();
        assertTrue(request.toString(), request.containsAll(List.of("Payment request", "Shwe Drinks Distribution", "25,000 Ks")));
    }
}
