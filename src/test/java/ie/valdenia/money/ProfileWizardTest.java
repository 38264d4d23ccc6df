/*
 * Walks the complete-profile wizard as a user would. Sending money from Home with an incomplete
 * profile brings up a dialog, and its complete-profile button starts ProfileActivityV2. The test
 * then fills each step in order: address, father's name, nationality with an NRC or a passport,
 * birthday, then job and email. Steps advance only through the Next buttons, so each step's fields
 * must be filled before the tap that leaves it. One test checks that the finished profile unlocks
 * sending money and comes back in the profile screen; the other checks a duplicate-passport error
 * and the exit confirmation on Back.
 */
package ie.valdenia.money;

import static ie.valdenia.money.UserScreens.pick;
import static ie.valdenia.money.UserScreens.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.textfield.TextInputLayout;

import ie.valdenia.money.consumer.R;
import ie.valdenia.money.fragments.PeerTransferFragment;
import ie.valdenia.money.fragments.ProfileThankYouFragment;
import ie.valdenia.stubserver.MoneyServer;

import mm.technomation.mmtext.MyanmarFontConverter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The complete-profile wizard, opened from the Almost There dialog. */
@RunWith(RobolectricTestRunner.class)
public class ProfileWizardTest {

    /**
     * Started before and stopped after every test, giving each test a server of its own.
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

    @Test
    public void incompleteProfileIsCompletedStepByStep() throws Exception {
        // This user's money-transfer tap opens a dialog instead of the transfer screen.
        HomeActivity home = AppDriver.home(server, "9660000003", "975310");
        // Sending money needs a complete profile.
        tap(home.findViewById(R.id.home_funds_transfer));
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.complete_profile));
        // The activity taken here must be ProfileActivityV2, or the rest of the flow would drive
        // the wrong screen.
        Activity wizard = AppDriver.follow(home, 1);
        assertEquals(ProfileActivityV2.class, wizard.getClass());

        tap(wizard.findViewById(R.id.btn_lets_go));
        type(wizard, R.id.txt_address, "7 Shwe Taung Road");
        type(wizard, R.id.txt_city, "Bago");
        type(wizard, R.id.txt_township, "08011");
        tap(wizard.findViewById(R.id.btn_next));
        type(wizard, R.id.txt_father_name, "U Ba");
        tap(wizard.findViewById(R.id.btn_next));
        // Choosing Myanmar leads to the NRC field; the other test taps btn_other to get the
        // passport fields.
        tap(wizard.findViewById(R.id.btn_myanmar));

        // The NRC is put together from picker lists and six typed digits.
        wizard.findViewById(R.id.txt_nrc).requestFocus();
        // Focusing the NRC field opens its dialog; the settle lets it show before getLatestDialog
        // reads it.
        AppDriver.settle(300);
        AlertDialog nrc = (AlertDialog) ShadowDialog.getLatestDialog();
        // Each picker is focused in turn and its entry at index 1 picked, so the NRC parts come
        // out the same on every run.
        for (int id : new int[]{R.id.national_id_number, R.id.national_id_namata0, R.id.national_id_namata1,
                R.id.national_id_namata2, R.id.national_id_n}) {
            nrc.findViewById(id).requestFocus();
            AppDriver.settle(300);
            pick(wizard, 1);
        }
        ((TextView) nrc.findViewById(R.id.national_id_free_number)).setText("246810");
        // The positive button accepts the assembled NRC into the wizard before Next is tapped.
        tap(nrc.getButton(DialogInterface.BUTTON_POSITIVE));
        tap(wizard.findViewById(R.id.btn_next));

        wizard.findViewById(R.id.txt_birthday).requestFocus();
        AppDriver.settle(300);
        DatePickerDialog birthday = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog months count from 0, so 2 is the third month, the one the profile later
        // shows for the birthday.
        birthday.updateDate(1992, 2, 14);
        tap(birthday.getButton(DialogInterface.BUTTON_POSITIVE));
        tap(wizard.findViewById(R.id.btn_next));

        type(wizard, R.id.txt_job_title, "Farmer");
        type(wizard, R.id.txt_email, "zaw.win@example.com");
        // Done ends on ProfileThankYouFragment inside the wizard's own container.
        tap(wizard.findViewById(R.id.btn_done));
        assertTrue(((ProfileActivityV2) wizard).getSupportFragmentManager()
                .findFragmentById(R.id.profile_container) instanceof ProfileThankYouFragment);

        // Back on Home, sending money now opens and the profile shows what was entered: the
        // server holds the whole profile.
        tap(home.findViewById(R.id.home_funds_transfer));
        // The transfer now opens PeerTransferFragment in Home's container instead of the
        // complete-profile dialog.
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.home_container) instanceof PeerTransferFragment);
        shadowOf(home).clickMenuItem(R.id.action_profile);
        AppDriver.settle(500);
        tap(home.findViewById(R.id.profile_personal_info));
        // Fields from three different steps are checked: the first step, the birthday step and the
        // last step.
        assertEquals("Mar 14, 1992", MoneyUi.text(home, R.id.profile_input_birthday));
        assertEquals("7 Shwe Taung Road", MoneyUi.text(home, R.id.profile_input_address));
        assertEquals("Farmer", MoneyUi.text(home, R.id.profile_input_occupation));
    }

    @Test
    public void passportOfAnotherUserIsRefusedAndLeavingAsksFirst() throws Exception {
        // Same start as the first test, up to the nationality choice.
        HomeActivity home = AppDriver.home(server, "9660000003", "975310");
        tap(home.findViewById(R.id.home_funds_transfer));
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.complete_profile));
        Activity wizard = AppDriver.follow(home, 1);
        tap(wizard.findViewById(R.id.btn_lets_go));
        type(wizard, R.id.txt_address, "7 Shwe Taung Road");
        type(wizard, R.id.txt_city, "Bago");
        type(wizard, R.id.txt_township, "08011");
        tap(wizard.findViewById(R.id.btn_next));
        type(wizard, R.id.txt_father_name, "U Ba");
        tap(wizard.findViewById(R.id.btn_next));
        // The other-nationality button leads to the passport and expiry fields instead of the NRC
        // dialog.
        tap(wizard.findViewById(R.id.btn_other));

        // Aung Min's national id is taken.
        type(wizard, R.id.txt_passport, "12/ABC(N)123456");
        wizard.findViewById(R.id.txt_expiration).requestFocus();
        AppDriver.settle(300);
        DatePickerDialog expiry = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Month 0 is the first month; the expiry is accepted, like the birthday, through the
        // dialog's positive button.
        expiry.updateDate(2031, 0, 31);
        tap(expiry.getButton(DialogInterface.BUTTON_POSITIVE));
        // Next submits the passport; the duplicate is refused, and the wizard stays on this step
        // with the error on the passport wrapper.
        tap(wizard.findViewById(R.id.btn_next));
        // Zaw Win's account is in Burmese, shown in the app's Myanmar font.
        assertEquals(MyanmarFontConverter.convert(wizard.getString(R.string.profile_step_passport_must_be_unique), 0, true, true),
                String.valueOf(((TextInputLayout) wizard.findViewById(R.id.txt_passport_wrapper)).getError()));

        // A passport number held by no other user passes, and the wizard moves on to the birthday
        // step.
        type(wizard, R.id.txt_passport, "MA1234567");
        tap(wizard.findViewById(R.id.btn_next));
        assertTrue(wizard.findViewById(R.id.txt_birthday).isShown());

        // Back asks first: Continue stays, Exit goes home.
        wizard.onBackPressed();
        // Back does not leave at once but shows the confirm-exit layout over the current step.
        assertTrue(wizard.findViewById(R.id.confirm_exit_layout).isShown());
        tap(wizard.findViewById(R.id.btn_continue));
        assertTrue(wizard.findViewById(R.id.txt_birthday).isShown());
        wizard.onBackPressed();
        // The second Back shows the same choice; Exit ends the wizard, and HomeActivity is the
        // activity it started.
        tap(wizard.findViewById(R.id.btn_exit));
        assertNotNull(UserScreens.started(wizard, HomeActivity.class.getName()));
    }

    /**
     * Sets the text directly, without key events, then waits 100 ms so whatever the change posts
     * can run before the next step.
     */
    private static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
        AppDriver.settle(100);
    }
}
