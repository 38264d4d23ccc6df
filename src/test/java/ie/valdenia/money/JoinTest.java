package ie.valdenia.money;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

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
import org.robolectric.shadows.ShadowChoreographer;

/**
 * J4: the one-form join (SimpleJoinActivity), which nothing in the app opens, so it starts on its
 * own here; it goes on to the V1 activation screen (J5) and its operator choice.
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

    private static void fill(Activity join, String name, String mobile, String pin) {
        AppDriver.moment();
        ((EditText) join.findViewById(R.id.join_name)).setText(name);
        ((EditText) join.findViewById(R.id.join_mobile_number)).setText(mobile);
        ((EditText) join.findViewById(R.id.join_pin_number)).setText(pin);
        ((EditText) join.findViewById(R.id.join_pin_verify)).setText(pin);
        join.findViewById(R.id.join_button).performClick();
        AppDriver.settle(1000);
    }

    @Test
    public void theFormCreatesTheAccountAndActivationAsksForTheOperator() throws Exception {
        SimpleJoinActivity join = Robolectric.buildActivity(SimpleJoinActivity.class).setup().get();
        AppDriver.settle(300);
        assertEquals("+95", ((EditText) join.findViewById(R.id.join_country_code)).getText().toString());

        // A weak PIN is refused on the form.
        fill(join, "Thida Aye", "09310000077", "111111");
        assertEquals(join.getString(R.string.app_error_invalid_pin_complexity),
                ((TextInputLayout) join.findViewById(R.id.join_pin_number_wrapper)).getError().toString());

        fill(join, "Thida Aye", "09310000077", "482916");
        assertNotNull(server.userId("+95", "9310000077"));
        Activity activation = AppDriver.follow(join, 1);
        assertEquals(ActivationActivity.class, activation.getClass());

        // A wrong code is refused on the field; "Resend code" sends a new one, which is typed in.
        String first = server.lastDeviceCode(SignUpTest.deviceUuid());
        ((EditText) activation.findViewById(R.id.activation_code)).setText(first.equals("000000") ? "111111" : "000000");
        activation.findViewById(R.id.activation_code_button).performClick();
        AppDriver.settle(800);
        assertEquals("The code is incorrect.",
                ((TextInputLayout) activation.findViewById(R.id.activation_code_wrapper)).getError().toString());
        AppDriver.tapText(activation, "Resend code");
        AppDriver.settle(800);
        assertTrue(AppDriver.visibleTexts(activation).toString(), AppDriver.visibleTexts(activation).contains("A new code has been sent."));
        AppDriver.moment();
        ((EditText) activation.findViewById(R.id.activation_code)).setText(server.lastDeviceCode(SignUpTest.deviceUuid()));
        activation.findViewById(R.id.activation_code_button).performClick();
        AppDriver.settle(1500);

        // No operator serves this number's prefix, so the user picks one.
        assertTrue(AppDriver.visibleTexts(activation).toString(), AppDriver.visibleTexts(activation).stream()
                .anyMatch(t -> t.contains("+95") && t.contains("9310000077")));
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
        SimpleJoinActivity join = Robolectric.buildActivity(SimpleJoinActivity.class).setup().get();
        AppDriver.settle(300);
        fill(join, "Someone Else", "9770000001", "482916");
        assertEquals(join.getString(R.string.app_error_mobile_number_exists),
                ((TextInputLayout) join.findViewById(R.id.join_mobile_number_wrapper)).getError().toString());
    }
}
