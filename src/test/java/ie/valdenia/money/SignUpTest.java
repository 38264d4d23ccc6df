/*
 * Robolectric tests of the sign-up wizard, from the launcher start through the launch and login
 * screens into SignUpActivity, ending on a new account's home screen. simNumbers makes the shadow
 * SubscriptionManager report SIM numbers, which the wizard reads once READ_PHONE_STATE is granted.
 * detectNumbers chains simNumbers, openSignUp and enterName with the detect tap and the grant, so
 * later tests start at the number choice. Each wizard step is a fragment in home_container, which
 * screen returns. restore saves the activity's state and builds a new activity from it, to check
 * that the current step and name survive.
 */
package ie.valdenia.money;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SubscriptionManager;
import android.view.View;
import android.widget.EditText;

import androidx.test.platform.app.InstrumentationRegistry;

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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;

/** The sign-up wizard, from the app's start to the home screen of the new account. */
@RunWith(RobolectricTestRunner.class)
public class SignUpTest {

    private MoneyServer server;

    @Before
    public void startServer() throws Exception {
        server = MoneyServer.start(18080);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** The SIM cards in the phone. */
    static void simNumbers(String... numbers) {
        // Each number becomes one active subscription: ids start at 1 and SIM slots at 0. Calling
        // it with no numbers leaves no SIMs, which the manual-entry test relies on.
        SubscriptionManager manager = (SubscriptionManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
        android.telephony.SubscriptionInfo[] infos = new android.telephony.SubscriptionInfo[numbers.length];
        for (int i = 0; i < numbers.length; i++) {
            infos[i] = SubscriptionInfoBuilder.newBuilder().setId(i + 1).setSimSlotIndex(i).setNumber(numbers[i]).buildSubscriptionInfo();
        }
        shadowOf(manager).setActiveSubscriptionInfos(infos);
    }

    /** From the app's start: "I already have an account", then "Create a new account". */
    static SignUpActivity openSignUp() throws Exception {
        // Started with the launcher intent. follow then takes the one activity each screen starts:
        // launch, then login, then sign-up.
        Activity startup = Robolectric.buildActivity(StartupActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        Activity launch = AppDriver.follow(startup, 1);
        launch.findViewById(R.id.btnSignIn).performClick();
        Activity login = AppDriver.follow(launch, 1);
        login.findViewById(R.id.btn_create_new_acc).performClick();
        return (SignUpActivity) AppDriver.follow(login, 1);
    }

    /** Types the name and goes on to number detection. */
    static void enterName(SignUpActivity signUp, String name) {
        ((EditText) signUp.findViewById(R.id.txtFullName)).setText(name);
        signUp.findViewById(R.id.btnNext).performClick();
        AppDriver.settle(200);
    }

    /** Su Su signs up on a phone with the given SIM numbers, and the app reads them. */
    static SignUpActivity detectNumbers(String... numbers) throws Exception {
        simNumbers(numbers);
        SignUpActivity signUp = openSignUp();
        enterName(signUp, "Su Su");
        signUp.findViewById(R.id.btnDetectPhNumber).performClick();
        // The permission is granted after the detect tap, so the wizard reads the SIMs only once
        // it holds the permission.
        AppDriver.grant(signUp, Manifest.permission.READ_PHONE_STATE);
        return signUp;
    }

    @Test
    public void newUserSignsUpWithTheSimNumberAndLandsOnHome() throws Exception {
        simNumbers("+959790000011");
        SignUpActivity signUp = openSignUp();
        enterName(signUp, "Nyein Chan");
        assertTrue(AppDriver.visibleTexts(signUp).contains("Nice to meet you, Nyein Chan!"));

        signUp.findViewById(R.id.btnDetectPhNumber).performClick();
        AppDriver.grant(signUp, Manifest.permission.READ_PHONE_STATE);
        // The number is shown split into country code and national number: "+959790000011" becomes
        // "+95 9790000011".
        assertTrue(AppDriver.visibleTexts(signUp).toString(), AppDriver.visibleTexts(signUp).contains("We found this number: +95 9790000011"));
        signUp.findViewById(R.id.btnContinuePh1).performClick();
        AppDriver.settle(500);

        assertTrue(AppDriver.visibleTexts(signUp).toString(),
                AppDriver.visibleTexts(signUp).contains("Nyein Chan, let us create a password for +95 9790000011"));
        signUp.findViewById(R.id.btnNext).performClick();
        AppDriver.settle(200);
        // 481516 is typed twice, once as the password and once as its confirmation.
        AppDriver.press(screen(signUp).findViewById(R.id.mobileInputKeyboard), "481516481516");
        AppDriver.settle(200);

        assertTrue(AppDriver.visibleTexts(signUp).contains("Almost there, Nyein Chan!"));
        signUp.findViewById(R.id.btnNext).performClick();
        AppDriver.settle(1000);

        // The account exists now; the code the server sent by SMS activates this device.
        String userId = server.userId("+95", "9790000011");
        assertNotNull(userId);
        String code = server.lastDeviceCode(deviceUuid());
        // The wrong code is chosen so it can never equal the real one: 111111 if the real code is
        // 000000, otherwise 000000.
        AppDriver.press(screen(signUp).findViewById(R.id.moneyKeyboard), code.equals("000000") ? "111111" : "000000");
        AppDriver.settle(500);
        assertTrue(screen(signUp).findViewById(R.id.layout_incorrect_code).isShown());
        AppDriver.press(screen(signUp).findViewById(R.id.moneyKeyboard), code);
        AppDriver.settle(1000);

        assertTrue(AppDriver.visibleTexts(signUp).toString(), AppDriver.visibleTexts(signUp).contains("Nyein Chan, your account is ready!"));
        signUp.findViewById(R.id.btn_go_to_home).performClick();
        Activity home = AppDriver.follow(signUp, 1);
        AppDriver.settle(1000);
        assertEquals(HomeActivity.class, home.getClass());
        assertEquals(Session.State.OPEN, Session.getInstance().getState());
        assertEquals("Nyein Chan", Session.getInstance().getUserName());
        // A new account starts with a zero balance on the server.
        assertEquals(0, BigDecimal.ZERO.compareTo(server.balance("+95", "9790000011")));
        List<String> texts = AppDriver.visibleTexts(home);
        assertTrue(texts.toString(), texts.stream().anyMatch(t -> t.contains("Nyein Chan")));
    }

    @Test
    public void aTakenSimNumberOffersSignInAndAnotherNumberGoesOn() throws Exception {
        // The first SIM number already has an account on the stub server. The second number is
        // new.
        SignUpActivity signUp = detectNumbers("+959770000001", "+959790000022");
        assertTrue(AppDriver.visibleTexts(signUp).toString(), AppDriver.visibleTexts(signUp).contains("Continue with +95 9770000001"));

        // The first number has an account already: the user is offered to log in with it.
        signUp.findViewById(R.id.btn_continue_ph_1).performClick();
        AppDriver.settle(500);
        assertTrue(AppDriver.visibleTexts(signUp).toString(),
                AppDriver.visibleTexts(signUp).contains("An account already exists for +95 9770000001. Please log in."));
        signUp.findViewById(R.id.btn_enter_password_to_login).performClick();
        // The login screen is started from the intent that sign-up fired. The test then goes on
        // using the same sign-up activity.
        Activity login = AppDriver.start(shadowOf(signUp).getNextStartedActivity());
        AppDriver.settle(200);
        assertTrue(AppDriver.visibleTexts(login).toString(),
                AppDriver.visibleTexts(login).contains("Enter your 6-digit password for +95 / 9770000001"));

        // Or another number, typed in; then the two PIN entries must match.
        signUp.findViewById(R.id.btn_enter_ph_manually).performClick();
        AppDriver.settle(300);
        AppDriver.press(screen(signUp).findViewById(R.id.mobileInputKeyboard), "9790000022");
        screen(signUp).findViewById(R.id.btnNext).performClick();
        AppDriver.settle(500);
        assertTrue(AppDriver.visibleTexts(signUp).toString(),
                AppDriver.visibleTexts(signUp).contains("Su Su, let us create a password for +95 9790000022"));
        screen(signUp).findViewById(R.id.btnNext).performClick();
        AppDriver.settle(200);
        // 481516 followed by 999999 do not match, so the password error shows before the matching
        // pair is typed.
        AppDriver.press(screen(signUp).findViewById(R.id.mobileInputKeyboard), "481516999999");
        assertTrue(screen(signUp).findViewById(R.id.txt_password_error).isShown());
        AppDriver.press(screen(signUp).findViewById(R.id.mobileInputKeyboard), "481516481516");
        AppDriver.settle(200);
        assertTrue(AppDriver.visibleTexts(signUp).toString(), AppDriver.visibleTexts(signUp).contains("Almost there, Su Su!"));
    }

    @Test
    public void aWizardRestoredAtTheNumberChoiceKeepsItsStepAndName() throws Exception {
        SignUpActivity signUp = detectNumbers("+959770000001", "+959790000022");
        assertTrue(AppDriver.visibleTexts(signUp).contains("Continue with +95 9790000022"));

        SignUpActivity restored = restore(signUp);
        assertTrue(AppDriver.visibleTexts(restored).toString(), AppDriver.visibleTexts(restored).contains("Continue with +95 9790000022"));
        restored.findViewById(R.id.btn_continue_ph_2).performClick();
        AppDriver.settle(500);
        assertTrue(AppDriver.visibleTexts(restored).toString(),
                AppDriver.visibleTexts(restored).contains("Su Su, let us create a password for +95 9790000022"));
    }

    @Test
    public void aWizardRestoredAtTheFoundNumberGoesOnWithIt() throws Exception {
        SignUpActivity signUp = detectNumbers("+959790000033");

        SignUpActivity restored = restore(signUp);
        assertTrue(AppDriver.visibleTexts(restored).toString(), AppDriver.visibleTexts(restored).contains("We found this number: +95 9790000033"));
        restored.findViewById(R.id.btnContinuePh1).performClick();
        AppDriver.settle(500);
        assertTrue(AppDriver.visibleTexts(restored).toString(),
                AppDriver.visibleTexts(restored).contains("Su Su, let us create a password for +95 9790000033"));
    }

    @Test
    public void aWizardRestoredAtManualEntryStillSaysNoNumberWasFound() throws Exception {
        // With no SIM numbers, the wizard falls back to manual entry and says no number was found.
        SignUpActivity signUp = detectNumbers();
        assertTrue(signUp.findViewById(R.id.txt_cannot_detect_phone).isShown());

        assertTrue(restore(signUp).findViewById(R.id.txt_cannot_detect_phone).isShown());
    }

    /** The wizard as Android rebuilds it from its saved state, after the device turns. */
    static SignUpActivity restore(SignUpActivity signUp) {
        Bundle state = new Bundle();
        // The state is saved as Android would save it, and setup(state) hands that Bundle to the
        // new activity's onCreate.
        InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(signUp, state);
        SignUpActivity restored = Robolectric.buildActivity(SignUpActivity.class).setup(state).get();
        AppDriver.settle(300);
        return restored;
    }

    /** The view of the wizard's current step. */
    static View screen(SignUpActivity signUp) {
        // The fragment in home_container is the current step. If none is attached, getView is
        // called on null and throws.
        return signUp.getSupportFragmentManager().findFragmentById(R.id.home_container).getView();
    }

    static String deviceUuid() {
        // Reads the device id the SDK stored, or "" if none is stored. The server looks up the SMS
        // code by this id.
        return RuntimeEnvironment.getApplication().getSharedPreferences("moneysdk.general", 0).getString("device.uuid", "");
    }
}
