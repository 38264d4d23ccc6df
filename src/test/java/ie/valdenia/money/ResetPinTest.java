/*
 * Drives the PIN-reset flow end to end against a fresh stub server. requestResetLink submits the
 * number on the forgot screen and rebuilds the SMS link from the server's user id and last reset
 * code. openLink feeds that link to LaunchActivity and asserts that NewPasswordActivity opens.
 * save then submits a PIN on that screen. Each test ends by logging in through Session, so the
 * server is shown to hold the new PIN or to have refused the change.
 */
package ie.valdenia.money;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.textfield.TextInputLayout;

import ie.valdenia.money.consumer.R;
import ie.valdenia.moneysdk.Session;
import ie.valdenia.moneysdk.model.Error;
import ie.valdenia.moneysdk.model.UserToken;
import ie.valdenia.stubserver.MoneyServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * "Forgot PIN?" on the V1 sign-in screens (reached after an invalid client, see SessionTest)
 * asks the server for a reset link; the link opens the app on the new-PIN screen.
 */
@RunWith(RobolectricTestRunner.class)
public class ResetPinTest {

    /**
     * Created and stopped around each test, so reset codes from one test do not carry into
     * another.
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

    /** "Forgot PIN?" on LoginActivity, the number, and the link the server sent by SMS. */
    private Uri requestResetLink(String mobile) throws Exception {
        // Opens a new LoginActivity, the usual way into the V1 forgot screen.
        return requestResetLink(Robolectric.buildActivity(LoginActivity.class).setup().get(), mobile);
    }

    /** "Forgot PIN?" on a V1 sign-in screen, the number, and the link the server sent by SMS. */
    private Uri requestResetLink(Activity login, String mobile) throws Exception {
        AppDriver.tapText(login, "Forgot PIN?");
        Activity forgot = AppDriver.follow(login, 1);
        AppDriver.settle(300);
        // The country code field must already show +95; the link below is built for that code.
        assertEquals("+95", ((EditText) forgot.findViewById(R.id.forgot_input_country_code)).getText().toString());
        ((EditText) forgot.findViewById(R.id.forgot_input_mobile)).setText(mobile);
        forgot.findViewById(R.id.forgot_button_send).performClick();
        AppDriver.settle(800);
        assertTrue(AppDriver.visibleTexts(forgot).toString(),
                AppDriver.visibleTexts(forgot).contains("We sent a link to reset your PIN to your mobile number."));
        // The link is rebuilt from the server's user id and the last reset code for this number,
        // with u and p in the query. It is therefore the link from the most recent request only.
        return Uri.parse("http://money-app.example/app/reset?u=" + server.userId("+95", mobile)
                + "&p=" + server.lastCode("reset", "+95", mobile));
    }

    /** The user taps the link: the system opens LaunchActivity with it, which opens the new-PIN screen. */
    private static Activity openLink(Uri link) throws Exception {
        // An ACTION_VIEW intent carrying the link, as the system delivers it when the user taps an
        // SMS link.
        Activity launch = Robolectric.buildActivity(LaunchActivity.class, new Intent(Intent.ACTION_VIEW, link)).setup().get();
        Activity newPin = AppDriver.follow(launch, 1);
        assertEquals(NewPasswordActivity.class, newPin.getClass());
        return newPin;
    }

    /**
     * Types the PIN, taps save and waits, so the caller can inspect the field error, the dialog or
     * the next activity.
     */
    private static void save(Activity newPin, String pin) {
        ((EditText) newPin.findViewById(R.id.edittext_new_password)).setText(pin);
        newPin.findViewById(R.id.button_save_password).performClick();
        AppDriver.settle(800);
    }

    @Test
    public void theResetLinkSetsANewPinAfterAWeakOneIsRefused() throws Exception {
        Activity newPin = openLink(requestResetLink("9770000001"));

        // A simple sequence is refused on the screen itself, and the error appears on the field's
        // wrapper.
        save(newPin, "123456");
        assertEquals("The PIN is too simple. Choose another one.",
                ((TextInputLayout) newPin.findViewById(R.id.edittext_new_password_wrapper)).getError().toString());

        // An accepted PIN shows a dialog; its OK button starts LoginActivityV2.
        save(newPin, "482916");
        AlertDialog done = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(done.isShowing());
        assertEquals("Your new PIN is set. You can now log in.",
                ((TextView) done.findViewById(R.id.dialog_generic_text)).getText().toString());
        done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.settle(100);
        assertEquals(LoginActivityV2.class.getName(), shadowOf(newPin).getNextStartedActivity().getComponent().getClassName());

        // The server takes the new PIN (this device still has to be activated) and refuses the old.
        assertEquals(Error.DEVICE_NOT_VERIFIED, AppDriver.<UserToken>await(cb -> Session.getInstance().login("+95", "9770000001", "482916", cb)));
        // The old PIN is refused, so the change reached the server and was not only stored
        // locally.
        assertEquals(Error.INVALID_CREDENTIALS, AppDriver.<UserToken>await(cb -> Session.getInstance().login("+95", "9770000001", "135790", cb)));
    }

    @Test
    public void afterAnInvalidClientForgotPinSendsTheLinkAndTheNewPinSignsIn() throws Exception {
        // clientExpires signs in with activation and leaves the app on LoggedActivity, so the
        // forgot flow starts from that screen instead.
        Activity logged = SessionTest.clientExpires(server);
        save(openLink(requestResetLink(logged, "9770000001")), "482916");
        // Unlike the first test, this device was activated in clientExpires, so the new PIN logs
        // in with no error.
        assertEquals(null, AppDriver.<UserToken>await(cb -> Session.getInstance().login("+95", "9770000001", "482916", cb)));
    }

    @Test
    public void aLinkNoLongerValidSendsTheUserToSignIn() throws Exception {
        // A second request replaces the first link's token; the first link is then used.
        Uri link = requestResetLink("9770000002");
        // The second request replaces the server's reset code, so the link built from the first
        // request no longer matches.
        requestResetLink("9770000002");
        Activity newPin = openLink(link);

        save(newPin, "482916");
        // Saving with the stale link sends the user to LoginActivityV2 and shows the expired-link
        // message.
        Activity signIn = AppDriver.follow(newPin, 1);
        assertEquals(LoginActivityV2.class, signIn.getClass());
        assertTrue(AppDriver.visibleTexts(signIn).toString(), AppDriver.visibleTexts(signIn).contains("This reset link has expired."));
        // The old PIN is still accepted (only device activation is missing), so the stale link
        // changed nothing on the server.
        assertEquals(Error.DEVICE_NOT_VERIFIED, AppDriver.<UserToken>await(cb -> Session.getInstance().login("+95", "9770000002", "246801", cb)));
    }
}
