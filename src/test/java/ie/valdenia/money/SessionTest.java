/*
 * Exercises how the signed-in session ends and resumes, with assertions on Session's state and on
 * the server's answers. Most tests reach HomeActivity through home(), which signs in and asserts
 * that the session is OPEN. A closed session is shown by the server refusing the old access token
 * on refreshUserAccount. clientExpires signs in on the V2 keypad, advances the server's clock and
 * triggers a PIN change that the server refuses. ResetPinTest reuses it. The version tests set the
 * server's version values before home opens, then find the reminder among the shown dialogs.
 */
package ie.valdenia.money;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import ie.valdenia.money.consumer.R;
import ie.valdenia.moneysdk.Session;
import ie.valdenia.moneysdk.model.Error;
import ie.valdenia.stubserver.MoneyServer;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The signed-in session: idle sign-out, sign-out, an invalid client, the update check. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {

    /**
     * A new server for each test, so version settings, clock advances and sessions do not leak
     * into the next test.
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
     * Asserting OPEN here means each test starts from an open session before it checks how that
     * session ends.
     */
    private HomeActivity home() {
        HomeActivity home = AppDriver.home(server, "9770000001", "135790");
        assertEquals(Session.State.OPEN, Session.getInstance().getState());
        return home;
    }

    /** The update reminder among the dialogs shown, or null. */
    private static Dialog upgradeDialog() {
        // Matches by title text and returns the first such dialog. It returns null when none was
        // shown, which the interval test relies on.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView title = dialog.findViewById(R.id.dialog_generic_title);
            if (title != null && title.getText().toString().equals("Upgrade available")) {
                return dialog;
            }
        }
        return null;
    }

    @Test
    public void fiveIdleMinutesEndTheSessionOnTheServerAndTheNextTouchGoesToSignIn() throws Exception {
        HomeActivity home = home();
        home.onUserInteraction();                       // the user touches the screen, then leaves it
        // Four minutes after the last touch the session is still open.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(4));
        assertEquals(Session.State.OPEN, Session.getInstance().getState());
        // One more minute makes five, and the session closes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        AppDriver.settle(500);
        assertEquals(Session.State.CLOSED, Session.getInstance().getState());
        // The server no longer takes the session's token.
        assertEquals(Error.INVALID_ACCESS_TOKEN, AppDriver.<Void>await(cb -> Session.getInstance().refreshUserAccount(cb)));

        // The first touch after the close opens the V2 welcome-back screen.
        home.onUserInteraction();
        Activity welcomeBack = AppDriver.follow(home, 1);
        assertEquals(LoggedActivityV2.class, welcomeBack.getClass());
    }

    @Test
    public void signOutLeavesTheUserRememberedAndThePinOpensHomeAgain() throws Exception {
        HomeActivity home = home();
        shadowOf(home).clickMenuItem(R.id.action_profile);
        AppDriver.settle(300);
        home.findViewById(R.id.profile_sign_out).performClick();
        // Checked before any settle: signing out closes the session at once, and the server
        // refuses the token afterwards.
        assertEquals(Session.State.CLOSED, Session.getInstance().getState());
        AppDriver.settle(300);
        assertEquals(Error.INVALID_ACCESS_TOKEN, AppDriver.<Void>await(cb -> Session.getInstance().refreshUserAccount(cb)));

        Activity welcomeBack = AppDriver.follow(home, 1);
        assertEquals(LoggedActivityV2.class, welcomeBack.getClass());
        // The remembered user is greeted by name and number, so only the PIN is needed to sign in
        // again.
        assertTrue(AppDriver.visibleTexts(welcomeBack).toString(), AppDriver.visibleTexts(welcomeBack)
                .contains("Hi Aung Min, enter your 6-digit password for +95 / 9770000001"));
        AppDriver.press(welcomeBack.findViewById(R.id.money_keyboard), "135790");
        AppDriver.settle(500);
        Activity again = AppDriver.follow(welcomeBack, 1);
        AppDriver.settle(1000);
        assertEquals(HomeActivity.class, again.getClass());
        assertEquals(Session.State.OPEN, Session.getInstance().getState());
    }

    /**
     * Signing in on the keypad fetches the country codes with a client token. An hour later that
     * token has expired; the PIN check of "Change PIN" uses it, and the server's answer that the
     * client is not valid takes the app to LoggedActivity.
     */
    static Activity clientExpires(MoneyServer server) throws Exception {
        // Signs in on the V2 keypad, then enters the activation code that the server last issued
        // for this device's uuid.
        LoginActivityV2 login = SignInTest.openSignIn();
        SignInTest.enterNumber(login, "9770000001");
        AppDriver.press(SignInTest.screen(login).findViewById(R.id.money_keyboard), "135790");
        AppDriver.settle(1000);
        AppDriver.press(SignInTest.screen(login).findViewById(R.id.moneyKeyboard), server.lastDeviceCode(SignInTest.deviceUuid()));
        HomeActivity home = (HomeActivity) AppDriver.follow(login, 1);
        AppDriver.settle(1000);

        // Moves only the server's clock forward, so the client token expires while the app's clock
        // is unchanged.
        server.advanceClock(3700);
        shadowOf(home).clickMenuItem(R.id.action_profile);
        AppDriver.settle(300);
        // Opens the Change PIN form; the PIN check behind its submit uses the expired client
        // token.
        home.findViewById(R.id.profile_password).performClick();
        AppDriver.settle(300);
        ((EditText) home.findViewById(R.id.edittext_current_password)).setText("135790");
        ((EditText) home.findViewById(R.id.edittext_new_password)).setText("482916");
        ((EditText) home.findViewById(R.id.verify_new_password)).setText("482916");
        home.findViewById(R.id.button_update_password).performClick();
        AppDriver.settle(800);

        // The server's invalid-client answer moves the app from home to the V1 LoggedActivity.
        Activity logged = AppDriver.follow(home, 1);
        assertEquals(LoggedActivity.class, logged.getClass());
        return logged;
    }

    @Test
    public void anExpiredClientTokenReturnsToTheV1SignInScreens() throws Exception {
        Activity logged = clientExpires(server);
        assertTrue(AppDriver.visibleTexts(logged).toString(),
                AppDriver.visibleTexts(logged).contains("Your session could not be started. Please try again."));
        // The session is closed as well, so the user has to sign in again.
        assertEquals(Session.State.CLOSED, Session.getInstance().getState());

        // The V1 screens: the PIN on LoggedActivity signs in again.
        ((EditText) logged.findViewById(R.id.logged_input_password)).setText("135790");
        logged.findViewById(R.id.logged_button_signin).performClick();
        AppDriver.settle(800);
        assertEquals(HomeActivity.class, AppDriver.follow(logged, 1).getClass());
    }

    @Test
    public void aDifferentNumberOnTheV1ScreensActivatesThatDeviceFirst() throws Exception {
        HomeActivity home = home();
        // Triggers the invalid-client return directly, to reach LoggedActivity without waiting for
        // the token to expire.
        home.returnToLoginOnInvalidClient();
        Activity logged = AppDriver.follow(home, 1);
        AppDriver.tapText(logged, "Use a different number");
        Activity login = AppDriver.follow(logged, 1);
        assertEquals(LoginActivity.class, login.getClass());
        AppDriver.settle(300);

        ((EditText) login.findViewById(R.id.login_input_mobile)).setText("9770000002");
        ((EditText) login.findViewById(R.id.login_input_password)).setText("000000");
        login.findViewById(R.id.login_button_signin).performClick();
        AppDriver.settle(800);
        assertTrue(AppDriver.visibleTexts(login).toString(), AppDriver.visibleTexts(login).contains(
                login.getString(R.string.app_error_invalid_mobile_and_pin)));

        AppDriver.moment();
        ((EditText) login.findViewById(R.id.login_input_password)).setText("246801");
        login.findViewById(R.id.login_button_signin).performClick();
        AppDriver.settle(800);
        // The right PIN for 9770000002 opens activation, because this device is activated only for
        // 9770000001.
        Activity activation = AppDriver.follow(login, 1);
        assertEquals(ActivationActivity.class, activation.getClass());
        ((EditText) activation.findViewById(R.id.activation_code)).setText(server.lastDeviceCode(SignInTest.deviceUuid()));
        activation.findViewById(R.id.activation_code_button).performClick();
        AppDriver.settle(1000);
        Activity next = AppDriver.follow(activation, 1);
        AppDriver.settle(1000);
        assertEquals(HomeActivity.class, next.getClass());
        // The session now belongs to the second user.
        assertEquals("Hla Hla", Session.getInstance().getUserName());
    }

    @Test
    public void belowTheMinimumVersionTheUpgradeCannotBeDismissed() {
        // A minimum of 64 puts the app below the minimum version, which this test expects to force
        // the upgrade.
        server.setAppVersion("consumer.android.min", 64);
        HomeActivity home = home();
        Dialog upgrade = upgradeDialog();
        assertTrue(upgrade.isShowing());
        assertEquals("A new version of the app is available. Please upgrade to continue.",
                ((TextView) upgrade.findViewById(R.id.dialog_generic_text)).getText().toString());
        // A forced upgrade cannot be cancelled and hides its dismiss button.
        assertFalse(shadowOf(upgrade).isCancelable());
        assertEquals(View.GONE, upgrade.findViewById(R.id.btn_dismiss).getVisibility());
        upgrade.findViewById(R.id.btn_action).performClick();
        Intent store = shadowOf(home).getNextStartedActivity();
        // The action opens the store landing URL, and the dialog stays on screen afterwards.
        assertEquals(home.getString(R.string.app_upgrade_landing_url), store.getDataString());
        assertTrue(upgrade.isShowing());
    }

    @Test
    public void aNewerCurrentVersionIsOfferedOncePerInterval() {
        // Only the current version is raised, so the reminder is an offer and can be dismissed.
        server.setAppVersion("consumer.android.current", 64);
        HomeActivity home = home();
        Dialog offer = upgradeDialog();
        assertTrue(offer.isShowing());
        assertEquals("A new version of the app is available.",
                ((TextView) offer.findViewById(R.id.dialog_generic_text)).getText().toString());
        assertTrue(shadowOf(offer).isCancelable());
        offer.findViewById(R.id.btn_dismiss).performClick();
        assertFalse(offer.isShowing());

        // Home opened again within the interval does not offer it again.
        ShadowDialog.reset();
        // A second home opened within the same interval shows no offer.
        Robolectric.buildActivity(HomeActivity.class).setup();
        AppDriver.settle(1000);
        assertNull(upgradeDialog());
    }
}
