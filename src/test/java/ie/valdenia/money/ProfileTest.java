/*
 * Checks the profile screens reached from Home's options menu: the personal details a seeded user
 * sees, the PIN change with its two refusal paths, and verification of the mobile number with the
 * code the server sent. Each test signs in through AppDriver.home against a MoneyServer started
 * before it, then drives views directly by id. changePin fills the three PIN fields and taps
 * update, and verifyOffered rebuilds Home's menu to see whether the verify item shows. Results are
 * also confirmed on the server, either by signing in again through Session or by refreshing the
 * account.
 */
package ie.valdenia.money;

import static ie.valdenia.money.MoneyUi.text;
import static ie.valdenia.money.UserScreens.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.Menu;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;

import com.google.android.material.textfield.TextInputLayout;

import ie.valdenia.money.consumer.R;
import ie.valdenia.moneysdk.Session;
import ie.valdenia.moneysdk.model.Error;
import ie.valdenia.moneysdk.model.UserToken;
import ie.valdenia.stubserver.MoneyServer;

import mm.technomation.mmtext.MyanmarFontConverter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

/** The profile reached from Home's menu, the personal details, the PIN change, mobile verification. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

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
    public void profileShowsPersonalInfoAndChangesPin() {
        HomeActivity home = AppDriver.home(server, "9770000001", "135790");
        // clickMenuItem fires the options item without opening the menu; the settle lets the
        // screen change finish before the title is read.
        shadowOf(home).clickMenuItem(R.id.action_profile);
        AppDriver.settle(500);
        assertEquals("Profile", home.getTitle().toString());

        tap(home.findViewById(R.id.profile_personal_info));
        // The birthday is looked for among all visible texts rather than by a view id.
        assertTrue(AppDriver.visibleTexts(home).contains("Apr 17, 1990"));
        assertEquals("45 Bogyoke Road", text(home, R.id.profile_input_address));
        assertEquals("Teacher", text(home, R.id.profile_input_occupation));
        assertEquals("U Thein", text(home, R.id.profile_input_father_name));
        // Compared with the string resource rather than a literal, so the check follows the app's
        // own wording.
        assertEquals(home.getString(R.string.profile_nationality_burmese), text(home, R.id.profile_input_nationality));
        // Back returns from the personal details to the profile, whose password row is tapped
        // next.
        home.onBackPressed();
        AppDriver.settle(500);

        tap(home.findViewById(R.id.profile_password));
        changePin(home, "135790", "802461");
        // Changed: the screen goes back to the profile.
        assertTrue(home.findViewById(R.id.profile_password).isShown());
        // The server takes the new PIN at the next sign-in.
        Session.getInstance().closeSession();
        // Closing the session first makes this a fresh login. The awaited value is the error the
        // login reported, so null means the server accepted the new PIN.
        assertEquals(null, AppDriver.<UserToken>await(cb -> Session.getInstance().login("+95", "9770000001", "802461", cb)));
    }

    @Test
    public void pinChangeNeedsTheCurrentPinAndAStrongNewOne() {
        HomeActivity home = AppDriver.home(server, "9770000001", "135790");
        shadowOf(home).clickMenuItem(R.id.action_profile);
        AppDriver.settle(500);
        tap(home.findViewById(R.id.profile_password));
        TextInputLayout current = home.findViewById(R.id.edittext_current_password_wrapper);
        TextInputLayout next = home.findViewById(R.id.edittext_new_password_wrapper);

        // A wrong current PIN: the error lands on the current-PIN wrapper.
        changePin(home, "111111", "802461");
        assertEquals(home.getString(R.string.new_password_error_password), String.valueOf(current.getError()));

        // The right current PIN with a weak new one: the error moves to the new-PIN wrapper.
        changePin(home, "135790", "123456");
        assertEquals(home.getString(R.string.app_error_invalid_pin_complexity), String.valueOf(next.getError()));
        // The refused PIN must not have reached the server, so signing in with it fails with
        // INVALID_CREDENTIALS.
        assertEquals(Error.INVALID_CREDENTIALS, AppDriver.<UserToken>await(
                cb -> Session.getInstance().login("+95", "9770000001", "123456", cb)));
    }

    @Test
    public void mobileNumberIsVerifiedWithTheCodeSentToIt() {
        // This user, unlike the one in the other tests, starts with the verify item offered in
        // Home's menu.
        HomeActivity home = AppDriver.home(server, "9660000003", "975310");
        assertTrue(verifyOffered(home));
        shadowOf(home).clickMenuItem(R.id.action_verify_mobile);
        AppDriver.settle(300);
        // Resending makes the server issue a code; lastCode reads back the one for mobile
        // verification of this number.
        tap(home.findViewById(R.id.profile_resend_pin));
        String code = server.lastCode("mobile", "+95", "9660000003");

        ((TextView) home.findViewById(R.id.profile_input_pin)).setText(code.equals("000000") ? "111111" : "000000");
        // The code typed just above is chosen to differ from the real one: 111111 when the real
        // one is 000000, otherwise 000000. This tap therefore always sends a wrong code.
        tap(home.findViewById(R.id.profile_button_pin));
        assertEquals(home.getString(R.string.app_error_invalid_pin),
                String.valueOf(((TextInputLayout) home.findViewById(R.id.profile_input_pin_wrapper)).getError()));

        // Home's endless arrow animation would otherwise run the clock past the message.
        ShadowChoreographer.setPaused(true);
        ((TextView) home.findViewById(R.id.profile_input_pin)).setText(code);
        // Now with the real code: success shows the verified message, converted for the Myanmar
        // font, and Home's rewards come back into view.
        tap(home.findViewById(R.id.profile_button_pin));
        assertTrue(AppDriver.visibleTexts(home).toString(), AppDriver.visibleTexts(home).contains(
                MyanmarFontConverter.convert(home.getString(R.string.app_mobile_verified), 0, true, true)));
        assertTrue(home.findViewById(R.id.home_rewards).isShown());
        // Once the number is verified, Home's menu no longer shows the verify item.
        assertFalse(verifyOffered(home));
        // The server's account says so too.
        assertEquals(null, AppDriver.<Void>await(cb -> Session.getInstance().refreshUserAccount(cb)));
        assertTrue(Session.getInstance().getUserData().isMobileVerified());
    }

    /** Whether Home's menu offers to verify the mobile number. */
    private static boolean verifyOffered(HomeActivity home) {
        // A fresh MenuBuilder lets the test run Home's own menu callbacks without an action bar;
        // both callbacks run, in the framework's order, so visibility set in either one is seen.
        Menu menu = new MenuBuilder(home);
        home.onCreateOptionsMenu(menu);
        home.onPrepareOptionsMenu(menu);
        return menu.findItem(R.id.action_verify_mobile).isVisible();
    }

    /**
     * The same new PIN goes into both the new and the confirm fields, so only the current PIN and
     * the new PIN's strength can fail.
     */
    private static void changePin(HomeActivity home, String current, String next) {
        ((TextView) home.findViewById(R.id.edittext_current_password)).setText(current);
        ((TextView) home.findViewById(R.id.edittext_new_password)).setText(next);
        ((TextView) home.findViewById(R.id.verify_new_password)).setText(next);
        tap(home.findViewById(R.id.button_update_password));
    }
}
