/*
 * Starts the app from ACTION_VIEW links, resolved through the manifest as another app would
 * resolve them, and from QR codes shown to the scanner as a camera frame. It then checks which
 * screen opens and what that screen fills in. Most links open the sign-in screen first. After
 * AppDriver.home signs in, home is expected to show the link's fragment or start its activity, and
 * the pending action in QRCodes.PendingData is expected to be back at NONE. The camera helpers are
 * static and package-visible so that other tests can scan codes too.
 */
package ie.valdenia.money;

import static ie.valdenia.money.MoneyUi.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.Camera;
import android.net.Uri;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import ie.valdenia.money.canalplus.BillPayFragment;
import ie.valdenia.money.consumer.R;
import ie.valdenia.money.fragments.AirtimeFragment;
import ie.valdenia.money.fragments.CashServicesFragment;
import ie.valdenia.money.fragments.MerchantPaymentFragment;
import ie.valdenia.money.fragments.PeerTransferFragment;
import ie.valdenia.money.fragments.PersonalInfoFragment;
import ie.valdenia.money.fragments.RewardServicesFragment;
import ie.valdenia.money.support.QRCodes;
import ie.valdenia.moneysdk.model.ResetPassword;
import ie.valdenia.moneysdk.qrcode.QRCodeActivity;
import ie.valdenia.moneysdk.qrcode.QRCodeEncoder;
import ie.valdenia.stubserver.MoneyServer;

import me.dm7.barcodescanner.core.CameraWrapper;
import me.dm7.barcodescanner.zxing.ZXingScannerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

/**
 * Links opened from outside the app and QR codes scanned with the camera.
 */
@RunWith(RobolectricTestRunner.class)
public class DeepLinksTest {

    private MoneyServer server;
    /**
     * Its package manager resolves links against the app's manifest.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void startServer() throws Exception {
        server = MoneyServer.start(18080);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void peerLinkOpenedSignedOutFillsTheTransferScreenAfterSignIn() throws Exception {
        // While signed out, the link's start chain ends on the sign-in screen, not on the transfer
        // screen.
        Activity start = AppDriver.follow(AppDriver.start(view("ongo://peer?c=+95&m=9770000002&a=5000")), 3);
        assertEquals(LoginActivityV2.class, start.getClass());

        // Only after this sign-in does home act on the link that was kept from before.
        HomeActivity home = AppDriver.home(server, "9770000001", "135790");

        assertEquals(PeerTransferFragment.class, screen(home).getClass());
        assertEquals("+95", text(home, R.id.transfer_peer_country_code));
        assertEquals("9770000002", text(home, R.id.transfer_peer_mobile_input));
        // The a parameter 5000 is shown formatted as 5,000 Ks.
        assertEquals("5,000 Ks", text(home, R.id.transfer_amount_input));
    }

    @Test
    public void scannedCodeFillsTheTransferScreen() throws Exception {
        // A camera must exist and be permitted before the QR button on the transfer screen starts
        // the scanner.
        withCamera();
        HomeActivity home = signedInHome();
        home.findViewById(R.id.home_funds_transfer).performClick();
        AppDriver.settle(1000);
        // The code is drawn by the app's own encoder from the app's own link builder, so the
        // scanner reads exactly what the app would display.
        scanOnTransferScreen(home, QRCodeEncoder.encodeToBitmap(QRCodes.codeLink("+95", "9770000002")));
        assertEquals("+95", text(home, R.id.transfer_peer_country_code));
        assertEquals("9770000002", text(home, R.id.transfer_peer_mobile_input));
    }

    @Test
    public void eachLinkOpensItsScreenAfterSignIn() throws Exception {
        // Each row holds the link and the expected fragment or activity class. Some rows add a
        // view id and the text that view must show.
        Object[][] links = {
                {"ongo://info", PersonalInfoFragment.class},
                {"ongo://peer", PeerTransferFragment.class},
                {"ronoc://code?c=+95&m=9770000002", PeerTransferFragment.class, R.id.transfer_peer_mobile_input, "9770000002"},
                {"valdenia://merchant?id=100002", PeerTransferFragment.class, R.id.transfer_peer_mobile_input, "100002"},
                {"ongo://cashin", CashServicesFragment.class},
                {"ongo://cashin?a=5000", CashServicesFragment.class, R.id.cash_in_input_amount, "5,000 Ks"},
                {"ongo://bill", BillPayFragment.class},
                {"ongo://reward", RewardServicesFragment.class},
                {"ongo://pay?a=1000&mid=EM1001&tid=T1&cbk=http://127.0.0.1/done&sig=abc&time=1", MerchantPaymentFragment.class},
                {"ongo://map", MapActivity.class},
                {"ongo://map?lat=16.8&lon=96.15", MapActivity.class},
                {"ongo://trans", TransactionHistoryActivity.class},
                {"ongo://topup?a=1000", AirtimeFragment.class},
        };
        // All rows run in one test against shared static state. An action left pending by one link
        // would leak into the next row, so the last check in the loop guards against that.
        for (Object[] link : links) {
            Activity launch = AppDriver.start(view((String) link[0]));
            Intent next = shadowOf(launch).getNextStartedActivity();
            // Whatever the link, its target activity first starts the sign-in screen.
            assertEquals(link[0].toString(), LoginActivityV2.class.getName(), next.getComponent().getClassName());
            HomeActivity home = signedInHome();
            // Activity targets are started from home rather than placed in its container. They are
            // checked as home's next started intent, and the fragment checks are skipped.
            if (Activity.class.isAssignableFrom((Class<?>) link[1])) {
                Intent opened = shadowOf(home).getNextStartedActivity();
                assertEquals(link[0].toString(), ((Class<?>) link[1]).getName(), opened.getComponent().getClassName());
                continue;
            }
            assertEquals(link[0].toString(), link[1], screen(home).getClass());
            // Rows longer than two entries carry a view id at index 2 and the expected text at
            // index 3.
            if (link.length > 2) {
                assertEquals(link[0].toString(), link[3], text(home, (Integer) link[2]));
            }
            // Opened once: the screen, or the dispatch, has taken the action.
            assertEquals(link[0].toString(), QRCodes.Action.NONE, QRCodes.PendingData.action);
        }
    }

    @Test
    public void resetLinkOpensTheNewPinScreenAndUnknownLinksOnlyTheStartScreen() throws Exception {
        String userId = server.userId("+95", "9770000001");
        // The reset link passes the user id and the temporary PIN as the query parameters u and p.
        Activity launch = AppDriver.start(view("http://money-app.example/app/reset?u=" + userId + "&p=Tmp123"));
        Intent next = shadowOf(launch).getNextStartedActivity();
        assertEquals(NewPasswordActivity.class.getName(), next.getComponent().getClassName());
        // The new-PIN screen receives both values in one parcelable extra named token.
        ResetPassword.NewPasswordRequest token = next.getParcelableExtra("token");
        assertEquals(userId, token.getUsername());
        assertEquals("Tmp123", token.getTempPassword());

        // An unknown path still opens the sign-in screen, and leaves no pending action behind.
        launch = AppDriver.start(view("ongo://nothing?x=1"));
        assertEquals(LoginActivityV2.class.getName(), shadowOf(launch).getNextStartedActivity().getComponent().getClassName());
        assertEquals(QRCodes.Action.NONE, QRCodes.PendingData.action);
    }

    // ---------------------------------------------------------------- helpers

    /** A link tapped in another app: the system resolves it through the manifest. */
    private Intent view(String link) {
        // The BROWSABLE category is added because a link from another app only matches intent
        // filters that declare it.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
        // A null result means no activity's intent filter accepts the link, and the assert then
        // fails with the link as its message.
        ResolveInfo target = app.getPackageManager().resolveActivity(intent, 0);
        assertNotNull(link, target);
        // The explicit class makes AppDriver.start build exactly the activity the manifest chose.
        return intent.setClassName(app, target.activityInfo.name);
    }

    private HomeActivity signedInHome() {
        return AppDriver.home(server, "9770000001", "135790");
    }

    private static Fragment screen(HomeActivity home) {
        // The screen currently shown on home is whichever fragment sits in home_container.
        return home.getSupportFragmentManager().findFragmentById(R.id.home_container);
    }

    /** The phone has a back camera, and the user allows the app to use it. */
    static void withCamera() {
        Application app = RuntimeEnvironment.getApplication();
        // The camera feature, a back-facing camera at index 0 and the CAMERA permission are all
        // set up together.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
    }

    /** The transfer screen's QR button: the scanner sees the code and hands back what it read. */
    static void scanOnTransferScreen(HomeActivity home, Bitmap code) throws Exception {
        home.findViewById(R.id.button_qr_code).performClick();
        // Robolectric records started activities without launching them. The scanner's intent is
        // therefore taken from home and built by hand.
        Intent scan = shadowOf(home).getNextStartedActivity();
        assertEquals(QRCodeActivity.class.getName(), scan.getComponent().getClassName());

        QRCodeActivity scanner = Robolectric.buildActivity(QRCodeActivity.class, scan).setup().get();
        // This gives the scanner view time to lay out and open its camera before a frame is fed to
        // it.
        AppDriver.settle(500);
        showToCamera(scanner, code);

        // A successful read finishes the scanner with RESULT_OK. Its result intent is then handed
        // back to home by hand, as onActivityResult would receive it.
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        assertTrue(scanner.isFinishing());
        shadowOf(home).receiveResult(scan, Activity.RESULT_OK, shadowOf(scanner).getResultIntent());
        AppDriver.settle(300);
    }

    /**
     * Holds a code in front of the camera: one preview frame (NV21, luminance plane) with the code
     * as the app draws it, placed in the scanner's viewfinder, handed to the scanner as the
     * camera hands it its frames.
     */
    private static void showToCamera(QRCodeActivity scanner, Bitmap code) {
        // The scanner view is the first child of the content root. Its camera wrapper is private,
        // so it is read by reflection.
        ZXingScannerView view = (ZXingScannerView) ((ViewGroup) scanner.findViewById(android.R.id.content)).getChildAt(0);
        CameraWrapper wrapper = ReflectionHelpers.getField(view, "mCameraWrapper");
        Camera camera = wrapper.mCamera;
        Camera.Size size = camera.getParameters().getPreviewSize();
        // This is the viewfinder rectangle in preview coordinates. The code is drawn inside it so
        // that it falls in the area the scanner reads.
        Rect finder = view.getFramingRectInPreview(size.width, size.height);
        assertNotNull("viewfinder not laid out", finder);
        // The code is the largest square centred in the viewfinder. For example, a 600 by 400
        // finder centred at (500, 300) gives side 400, left 300 and top 100.
        int side = Math.min(finder.width(), finder.height());
        int left = finder.centerX() - side / 2;
        int top = finder.centerY() - side / 2;
        // An NV21 frame is a full-size luminance plane followed by chroma at half size,
        // width*height*3/2 bytes in all. The value 128 is neutral chroma.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        java.util.Arrays.fill(frame, (byte) 128);
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                boolean inCode = x >= left && x < left + side && y >= top && y < top + side;
                // Each preview pixel maps back to a bitmap pixel by scaling its offset from side
                // to the bitmap's size. Only pure black counts as dark.
                boolean dark = inCode && code.getPixel((x - left) * code.getWidth() / side,
                        (y - top) * code.getHeight() / side) == Color.BLACK;
                // Dark modules get luminance 0. Everything else, including all pixels outside the
                // code, gets 255.
                frame[y * size.width + x] = (byte) (dark ? 0 : 255);
            }
        }
        // The frame goes straight into the view's preview callback, the same path the camera's
        // frames take.
        view.onPreviewFrame(frame, camera);
        AppDriver.settle(300);
    }
}
