/*
 * Tests both ways to join from the start screen's toolbar menu against a MoneyServer started for
 * each test. openFromStart takes the app from its first start to the hub teaser with permission
 * and location already given, then opens the chosen join screen. The one-form path fills a single
 * form, goes on to activation, where a wrong code, a resent code and an operator choice are
 * handled, and ends on Home. The step-by-step path fills basic information, personal details and
 * an address before confirming the SMS code. Both check the server's new account and the open
 * session's user data.
 */
package ie.valdenia.money;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.view.ViewGroup;

import com.google.android.material.textfield.TextInputLayout;

import ie.valdenia.money.consumer.R;
import ie.valdenia.moneysdk.Session;
import ie.valdenia.stubserver.MoneyServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowChoreographer;

/**
 * The one-form join (SimpleJoinActivity), which goes on to the V1 activation screen and
 * its operator choice, and the step-by-step join (SimpleJoinAltActivity); both are offered by the
 * start screen's menu beside a teaser's sign-up.
 */
@RunWith(RobolectricTestRunner.class)
public class JoinTest {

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
     * The PIN is typed twice, for the PIN and its confirmation, before join is pressed and a
     * second is allowed for the answer. The callers check the outcome, which is either a field
     * error or a new account on the server.
     */
    private static void fill(Activity join, String name, String mobile, String pin) {
        AppDriver.moment();
        MoneyUi.type(join, R.id.join_name, name);
        MoneyUi.type(join, R.id.join_mobile_number, mobile);
        MoneyUi.type(join, R.id.join_pin_number, pin);
        MoneyUi.type(join, R.id.join_pin_verify, pin);
        join.findViewById(R.id.join_button).performClick();
        AppDriver.settle(1000);
    }

    /**
     * From the app's first start on a phone with location allowed and on: "Skip", "Turn on
     * location", the hub's cash tile, and an item of the toolbar's menu over its teaser.
     */
    private static Activity openFromStart(int menuItem) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The permission is granted and location is on before the start, so "Turn on location"
        // leads on to the hub without a permission request or a trip to the settings screen.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
        Activity startup = Robolectric.buildActivity(StartupActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        LaunchActivity launch = (LaunchActivity) AppDriver.follow(startup, 1);
        launch.findViewById(R.id.btnSkip).performClick();
        AppDriver.settle(300);
        launch.findViewById(R.id.btnTurnOnLocation).performClick();
        AppDriver.settle(300);
        launch.findViewById(R.id.home_cash_services).performClick();
        AppDriver.settle(300);
        // The toolbar must be showing over the teaser before its menu item can be clicked.
        assertTrue(launch.findViewById(R.id.launch_toolbar).isShown());
        shadowOf(launch).clickMenuItem(menuItem);
        return AppDriver.follow(launch, 1);
    }

    @Test
    public void theFormCreatesTheAccountAndActivationAsksForTheOperator() throws Exception {
        Activity join = openFromStart(R.id.action_sign_up_one_form);
        assertEquals(SimpleJoinActivity.class, join.getClass());
        AppDriver.settle(300);
        assertEquals("+95", MoneyUi.text(join, R.id.join_country_code));

        // A weak PIN is refused on the form.
        fill(join, "Thida Aye", "09310000077", "111111");
        // "111111" fails the PIN complexity rule, and the error is set on the PIN field's wrapper.
        assertEquals(join.getString(R.string.app_error_invalid_pin_complexity),
                ((TextInputLayout) join.findViewById(R.id.join_pin_number_wrapper)).getError().toString());

        fill(join, "Thida Aye", "09310000077", "482916");
        // The number typed with a leading 0 is stored without it: 09310000077 under +95 is found
        // as 9310000077.
        assertNotNull(server.userId("+95", "9310000077"));
        Activity activation = AppDriver.follow(join, 1);
        assertEquals(ActivationActivity.class, activation.getClass());

        // A wrong code is refused on the field; "Resend code" sends a new one, which is typed in.
        String first = server.lastDeviceCode(SignUpTest.deviceUuid());
        // The wrong code is built from the real one, 111111 if the code sent is 000000 and 000000
        // otherwise, so it can never match.
        MoneyUi.type(activation, R.id.activation_code, first.equals("000000") ? "111111" : "000000");
        activation.findViewById(R.id.activation_code_button).performClick();
        AppDriver.settle(800);
        assertEquals("The code is incorrect.",
                ((TextInputLayout) activation.findViewById(R.id.activation_code_wrapper)).getError().toString());
        AppDriver.tapText(activation, "Resend code");
        AppDriver.settle(800);
        assertTrue(AppDriver.visibleTexts(activation).toString(), AppDriver.visibleTexts(activation).contains("A new code has been sent."));
        AppDriver.moment();
        // After the resend, the server's latest code for the device is the new one, and typing it
        // passes activation.
        MoneyUi.type(activation, R.id.activation_code, server.lastDeviceCode(SignUpTest.deviceUuid()));
        activation.findViewById(R.id.activation_code_button).performClick();
        AppDriver.settle(1500);

        // No operator serves this number's prefix, so the user picks one.
        assertTrue(AppDriver.visibleTexts(activation).toString(), AppDriver.visibleTexts(activation).stream()
                .anyMatch(t -> t.contains("+95") && t.contains("9310000077")));
        // The operator's choice is found by its view tag, and that tag is the operator id checked
        // in the session at the end.
        activation.getWindow().getDecorView().findViewWithTag("mno-padauk").performClick();
        AppDriver.settle(1000);

        // Home is opened on a session already open, whose five-minute sign-out is then scheduled;
        // frames wait for the clock here, so the home screen's endless arrow animation does not
        // run the clock past it.
        ShadowChoreographer.setPaused(true);
        Activity home = AppDriver.follow(activation, 1);
        AppDriver.settle(1000);
        assertEquals(HomeActivity.class, home.getClass());
        assertEquals(Session.State.OPEN, Session.getInstance().getState());
        assertEquals("mno-padauk", Session.getInstance().getUserData().getMobileNetworkOperator().getId());
    }

    @Test
    public void aTakenNumberIsMarkedOnTheForm() throws Exception {
        Activity join = openFromStart(R.id.action_sign_up_one_form);
        AppDriver.settle(300);
        // The number belongs to an existing server user, so the mobile field gets the "number
        // exists" error and no account is created.
        fill(join, "Someone Else", "9770000001", "482916");
        assertEquals(join.getString(R.string.app_error_mobile_number_exists),
                ((TextInputLayout) join.findViewById(R.id.join_mobile_number_wrapper)).getError().toString());
    }

    @Test
    public void theStepsCreateTheAccountConfirmTheSmsCodeAndLandOnHome() throws Exception {
        Activity join = openFromStart(R.id.action_sign_up_step_by_step);
        assertEquals(SimpleJoinAltActivity.class, join.getClass());
        AppDriver.settle(300);

        // Basic information: name, user id, the +95 number and a PIN.
        assertEquals("+95", MoneyUi.text(join, R.id.join_input_countrycode));
        MoneyUi.type(join, R.id.join_input_lastname, "Thida Aye");
        MoneyUi.type(join, R.id.join_input_userid, "thidaaye");
        MoneyUi.type(join, R.id.join_input_mobilenumber, "9310000088");
        MoneyUi.type(join, R.id.join_input_password, "482916");
        join.findViewById(R.id.join_button_basicinfo_next).performClick();
        AppDriver.settle(1000);

        // Personal details: language, birth date, national ID, security question and answer.
        join.findViewById(R.id.join_input_preferred_language).requestFocus();
        AppDriver.settle(100);
        UserScreens.inPopup(join, R.id.language_english).performClick();
        join.findViewById(R.id.join_input_birthday).requestFocus();
        AppDriver.settle(100);
        DatePickerDialog birthday = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are zero-based: 5 is June, so this sets 14 June 1992, and the 0 below
        // is January.
        birthday.updateDate(1992, 5, 14);
        birthday.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        MoneyUi.type(join, R.id.join_input_nationalid, "12/YGN(N)123456");
        // Reopened to correct it, the picker still offers later dates, up to today.
        join.findViewById(R.id.join_input_nationalid).requestFocus();
        join.findViewById(R.id.join_input_birthday).requestFocus();
        AppDriver.settle(100);
        birthday = (DatePickerDialog) ShadowDialog.getLatestDialog();
        assertTrue(birthday.getDatePicker().getMaxDate() > System.currentTimeMillis());
        birthday.updateDate(1993, 0, 20);
        birthday.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        join.findViewById(R.id.join_input_security_question).requestFocus();
        AppDriver.settle(100);
        ((ViewGroup) UserScreens.inPopup(join, R.id.security_questions_list)).getChildAt(0).performClick();
        MoneyUi.type(join, R.id.join_input_answer, "Mandalay");
        join.findViewById(R.id.join_button_personaldetails_next).performClick();
        AppDriver.settle(1000);

        // The address: the account is created with all of it.
        MoneyUi.type(join, R.id.join_input_street, "7 Pansodan Street");
        MoneyUi.type(join, R.id.join_input_city, "Yangon");
        MoneyUi.type(join, R.id.join_input_postal_code, "11181");
        MoneyUi.type(join, R.id.join_input_country, "Myanmar");
        join.findViewById(R.id.join_button_address_next).performClick();
        AppDriver.settle(1500);
        // The account exists on the server only after the address step.
        assertNotNull(server.userId("+95", "9310000088"));

        // The code sent by SMS confirms the number, then the thank-you step leads to Home.
        MoneyUi.type(join, R.id.join_input_pin, server.lastCode("mobile", "+95", "9310000088"));
        join.findViewById(R.id.join_button_pin_next).performClick();
        AppDriver.settle(1000);
        assertTrue(AppDriver.visibleTexts(join).toString(), AppDriver.visibleTexts(join).contains("Thank you!"));
        join.findViewById(R.id.join_button_thank).performClick();
        ShadowChoreographer.setPaused(true);
        Activity home = AppDriver.follow(join, 1);
        AppDriver.settle(1000);
        assertEquals(HomeActivity.class, home.getClass());
        assertEquals(Session.State.OPEN, Session.getInstance().getState());
        // The open session carries the verified number and the address and national ID typed in
        // the earlier steps.
        assertTrue(Session.getInstance().getUserData().isMobileVerified());
        assertEquals("7 Pansodan Street", Session.getInstance().getUserData().getStreet());
        assertEquals("12/YGN(N)123456", Session.getInstance().getUserData().getNationalId());
    }
}
