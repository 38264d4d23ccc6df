/*
 * Drives the sign-in flow under Robolectric against a MoneyServer on port 18080, started before
 * each test and stopped after it. openSignIn walks from the launcher activity through the launch
 * screen into LoginActivityV2. enterNumber types a number on that activity's keypad. screen
 * returns the view of whichever fragment the login container holds now, so every lookup after a
 * step change goes through it again. One test covers a SIM-found number, its PIN and the SMS code
 * that activates a new device; the other covers three wrong PINs that lock the account at the
 * server.
 */
package ie.valdenia.money;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import ie.valdenia.money.consumer.R;
import ie.valdenia.money.fragments.AccountLockedFragment;
import ie.valdenia.moneysdk.Session;
import ie.valdenia.stubserver.MoneyServer;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Signing in with the activation screen of the sign-in flow: the PIN, wrong PINs, the lock. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    /**
     * Set again by startServer for each test, so no test shares a server object with another.
     */
    private MoneyServer server;

    @Before
    public void startServer() throws Exception {
        server = MoneyServer.start(18080);
    }

    @After
    public void stopServer() {
        // Runs even when the test fails, so the next test's start on the same port does not meet a
        // server left running.
        server.stop();
    }

    /** From the app's start: "I already have an account", then "Find my account". */
    static LoginActivityV2 openSignIn() throws Exception {
        // Built with the same launcher intent a tap on the app icon sends, and taken through setup
        // (create, start, resume) before the flow moves on.
        Activity startup = Robolectric.buildActivity(StartupActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        Activity launch = AppDriver.follow(startup, 1);
        launch.findViewById(R.id.btnSignIn).performClick();
        LoginActivityV2 login = (LoginActivityV2) AppDriver.follow(launch, 1);
        // The SIM test clicks btn_retrieve a second time after this helper returns, before it
        // grants the phone-state permission.
        login.findViewById(R.id.btn_retrieve).performClick();
        AppDriver.settle(200);
        return login;
    }

    /** Types the number on the sign-in keypad (the country code shows +95) and goes on. */
    static void enterNumber(LoginActivityV2 login, String mobile) {
        login.findViewById(R.id.btn_enter_ph_manually).performClick();
        AppDriver.settle(500);
        // Fails the calling test if the manual entry step does not preset the country code, so
        // callers pass only the part after it, e.g. "9660000003".
        assertEquals("+95", ((EditText) screen(login).findViewById(R.id.join_country_code)).getText().toString());
        // Digits go key by key into the in-app keypad view, not into a text field.
        AppDriver.press(screen(login).findViewById(R.id.mobileInputKeyboard), mobile);
        screen(login).findViewById(R.id.btnNext).performClick();
        AppDriver.settle(200);
    }

    /** The view of the sign-in step shown. */
    static View screen(LoginActivityV2 login) {
        // The container's fragment is replaced at each step, so a view fetched earlier belongs to
        // the previous step and must not be reused.
        return login.getSupportFragmentManager().findFragmentById(R.id.login_container).getView();
    }

    static String deviceUuid() {
        // The server files the last SMS code under this UUID; the default "" is returned when the
        // preference has not been written.
        return RuntimeEnvironment.getApplication().getSharedPreferences("moneysdk.general", 0).getString("device.uuid", "");
    }

    @Test
    public void userFoundBySimSignsInWithPinAndActivatesThisDevice() throws Exception {
        // With the country code split off, "+959770000001" appears on screen as "+95 9770000001".
        SignUpTest.simNumbers("+959770000001");
        LoginActivityV2 login = openSignIn();
        login.findViewById(R.id.btn_retrieve).performClick();
        // The found-number text is asserted only after READ_PHONE_STATE is granted.
        AppDriver.grant(login, Manifest.permission.READ_PHONE_STATE);
        assertTrue(AppDriver.visibleTexts(login).toString(), AppDriver.visibleTexts(login).contains("We found this number: +95 9770000001"));
        login.findViewById(R.id.btnContinuePh1).performClick();
        AppDriver.settle(200);
        assertTrue(AppDriver.visibleTexts(login).toString(),
                AppDriver.visibleTexts(login).contains("Enter your 6-digit password for +95 / 9770000001"));

        // This device is new to the account: the PIN is right, and the code sent by SMS follows.
        AppDriver.press(screen(login).findViewById(R.id.money_keyboard), "135790");
        AppDriver.settle(1000);
        assertTrue(AppDriver.visibleTexts(login).toString(), AppDriver.visibleTexts(login).contains("Enter the 6-digit code we sent you by SMS"));
        // The code is read from the server for this device's UUID, so the test types whatever code
        // the server issued.
        AppDriver.press(screen(login).findViewById(R.id.moneyKeyboard), server.lastDeviceCode(deviceUuid()));
        AppDriver.settle(1000);

        Activity home = AppDriver.follow(login, 1);
        AppDriver.settle(1000);
        assertEquals(HomeActivity.class, home.getClass());
        assertEquals(Session.State.OPEN, Session.getInstance().getState());
        // The count in "money.general" defaults to 0 when absent, so 1 shows exactly one completed
        // sign-in.
        assertEquals(1, home.getSharedPreferences("money.general", 0).getInt("loginCount", 0));
        List<String> texts = AppDriver.visibleTexts(home);
        assertTrue(texts.toString(), texts.stream().anyMatch(t -> t.contains("Aung Min")));
    }

    @Test
    public void wrongPinsAreRefusedAndTheThirdLocksTheAccount() throws Exception {
        LoginActivityV2 login = openSignIn();
        enterNumber(login, "9660000003");

        // The remaining attempts count down: after the first wrong PIN two are left, after the
        // second one, and the third replaces the step with AccountLockedFragment.
        AppDriver.press(screen(login).findViewById(R.id.money_keyboard), "111111");
        AppDriver.settle(500);
        assertTrue(AppDriver.visibleTexts(login).toString(), AppDriver.visibleTexts(login).contains(
                "Wrong password. Two attempts left. Forgot it? We can send help to +95 9660000003."));
        AppDriver.press(screen(login).findViewById(R.id.money_keyboard), "222222");
        AppDriver.settle(500);
        assertTrue(AppDriver.visibleTexts(login).toString(), AppDriver.visibleTexts(login).contains(
                "Wrong password. Last attempt. Forgot it? We can send help to +95 9660000003."));
        AppDriver.press(screen(login).findViewById(R.id.money_keyboard), "333333");
        AppDriver.settle(500);
        assertTrue(login.getSupportFragmentManager().findFragmentById(R.id.login_container) instanceof AccountLockedFragment);
        assertTrue(AppDriver.visibleTexts(login).contains("Your account is locked"));

        // The lock is the server's: the right PIN is refused too.
        login.findViewById(R.id.btn_enter_code_manually).performClick();
        AppDriver.settle(500);
        // From the locked screen the number is entered again in full, this time by tapping Next
        // directly instead of through enterNumber.
        AppDriver.press(screen(login).findViewById(R.id.mobileInputKeyboard), "9660000003");
        screen(login).findViewById(R.id.btnNext).performClick();
        AppDriver.settle(200);
        // 975310 is the PIN TransactionHistoryTest signs this account in with, so the refusal
        // comes from the lock, not from the PIN.
        AppDriver.press(screen(login).findViewById(R.id.money_keyboard), "975310");
        AppDriver.settle(500);
        assertTrue(login.getSupportFragmentManager().findFragmentById(R.id.login_container) instanceof AccountLockedFragment);
        // No sign-in was started for the correct PIN.
        assertTrue(Session.getInstance().getState() != Session.State.OPENING);
    }
}
