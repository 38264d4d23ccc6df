/*
 * Tests the linked bill accounts under Robolectric against a stub server. A signed-in user adds
 * accounts through one add screen, picking a company and typing or scanning its number and custom
 * fields. The user also edits or unlinks an account from its row. Success is checked in the list
 * texts afterwards. Refusals are checked as the error under the number field, with no confirm
 * dialog opened.
 */
package ie.valdenia.money;

import static ie.valdenia.money.BillPayDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import ie.valdenia.money.consumer.R;
import ie.valdenia.moneysdk.qrcode.QRCodeActivity;
import ie.valdenia.stubserver.MoneyServer;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The user's linked bill accounts: the list, linking a company's account with its custom
 * fields or a scanned contract number, editing and unlinking, and the accounts a provider refuses.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class LinkedAccountsTest {

    /**
     * A fresh server per test on a fixed port, started before and stopped after each test.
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
    public void userLinksACompanyAccountWithItsFields() {
        HomeActivity home = openBills(server, "9770000001", "135790");
        // The first user's four seeded accounts; the last test relies on this count staying at
        // four.
        assertTrue(screen(home).containsAll(List.of("SkyBowl TV", "Metro Power", "Lanthit Finance", "Riverside School Fees")));

        tap(home.findViewById(R.id.btn_add_new_acc));
        pickCompany(home, "Riverside School Fees");
        type(home, R.id.edittext_account_number, "55501");
        // Custom fields are typed by position after the account number, and the confirm dialog
        // repeats each one under its label.
        typeField(home, 0, "Thida");
        typeField(home, 1, "07");
        tap(home.findViewById(R.id.button_link_account));
        assertTrue(dialogTexts().toString(), dialogTexts().containsAll(List.of("Riverside School Fees", "55501", "Student name", "Thida", "Grade", "07")));
        // The button is clicked directly, then AppDriver.seen polls every 20 ms until the
        // short-lived Account added. message appears.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(AppDriver.seen(home, "Account added."));

        pause(300);
        List<String> list = screen(home);
        // The list then holds both the new account and the seeded one of the same company, each
        // under its number label.
        assertTrue(list.toString(), list.containsAll(List.of("Student number: 55501", "Student number: 20231")));
    }

    @Test
    public void scannedContractNumberLinksARent2OwnAccount() {
        // The camera must be declared before the screen is built, because the QR button is
        // asserted to be shown.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        HomeActivity home = openBills(server, "9770000001", "135790");
        tap(home.findViewById(R.id.btn_add_new_acc));
        pickCompany(home, "SunHome Rent-to-Own");

        assertTrue(home.findViewById(R.id.button_qr_code).isShown());
        tap(home.findViewById(R.id.button_qr_code));
        // The scan activity itself never runs. Its result is delivered with a qrResult extra, and
        // only the number from the link's n parameter must reach the field.
        Intent scan = shadowOf(home).getNextStartedActivity();
        assertEquals(QRCodeActivity.class.getName(), scan.getComponent().getClassName());
        // A result code of RESULT_OK is what lets the screen read the extra.
        shadowOf(home).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("qrResult", "ongo://rent2own?n=1002003004005"));
        pause(300);
        assertEquals("1002003004005", ((TextView) home.findViewById(R.id.edittext_account_number)).getText().toString());

        tap(home.findViewById(R.id.button_link_account));
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(screen(home).contains("Contract number: 1002003004005"));
    }

    @Test
    public void subscriberIdTypedWithout95IsLinked() {
        HomeActivity home = openBills(server, "9770000001", "135790");
        tap(home.findViewById(R.id.btn_add_new_acc));
        pickCompany(home, "Hilltop Broadband");
        // Typed without the 95 prefix: 8912345678 is confirmed as typed and listed as
        // 958912345678.
        type(home, R.id.edittext_account_number, "8912345678");
        tap(home.findViewById(R.id.button_link_account));
        assertTrue(dialogTexts().toString(), dialogTexts().containsAll(List.of("Hilltop Broadband", "8912345678")));
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(screen(home).toString(), screen(home).contains("Subscriber ID: 958912345678"));
    }

    @Test
    public void userEditsThenUnlinksAnAccount() {
        HomeActivity home = openBills(server, "9770000001", "135790");
        tap(row(home, "Metro Power").findViewById(R.id.btn_edit_account));
        // The edit screen opens filled with the billing number and the meter field.
        assertTrue(screen(home).containsAll(List.of("YGN-00012345", "00012345")));

        type(home, R.id.edittext_account_number, "MDY-00054321");
        typeField(home, 0, "00099999");
        tap(home.findViewById(R.id.button_update_account));
        // Clicked directly so that seen can watch for the transient Account updated. message.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(AppDriver.seen(home, "Account updated."));
        home.onBackPressed();
        // Back to the list, with a pause for the fragment change before reading it.
        pause(300);
        assertTrue(screen(home).containsAll(List.of("Billing number: MDY-00054321", "Meter number: 00099999")));

        tap(row(home, "Metro Power").findViewById(R.id.btn_edit_account));
        tap(home.findViewById(R.id.button_unlink_account));
        press(AlertDialog.BUTTON_POSITIVE);
        // Unlinking removes only this row; the other accounts remain.
        assertFalse(screen(home).contains("Metro Power"));
        assertTrue(screen(home).contains("Lanthit Finance"));
    }

    @Test
    public void unknownDuplicateOrMalformedAccountsAreNotLinked() {
        HomeActivity home = openBills(server, "9770000001", "135790");
        // All four attempts below reuse this one add screen, switching company each time.
        tap(home.findViewById(R.id.btn_add_new_acc));

        pickCompany(home, "SunHome Rent-to-Own");
        type(home, R.id.edittext_account_number, "999999999999");
        tap(home.findViewById(R.id.button_link_account));
        // A number the server does not know is refused with this error under the number field.
        assertEquals(home.getString(R.string.account_rent2own_account_not_found), error(home, R.id.wrapper_account_number));

        pickCompany(home, "SkyBowl TV");
        // This card number is already linked to this user, whose TV screen shows it in
        // CanalPlusTest.
        type(home, R.id.edittext_account_number, "12345678901234");
        tap(home.findViewById(R.id.button_link_account));
        assertEquals(home.getString(R.string.account_canal_plus_duplicate), error(home, R.id.wrapper_account_number));

        pickCompany(home, "Hilltop Broadband");
        // The same length as the accepted 8912345678, but starting with 7, and refused.
        type(home, R.id.edittext_account_number, "7912345678");
        tap(home.findViewById(R.id.button_link_account));
        assertEquals(home.getString(R.string.account_ananda_subscriber_id_validation_error2), error(home, R.id.wrapper_account_number));

        pickCompany(home, "Lanthit Finance");
        // A fifteen-digit number for this company is refused with its own validation message.
        type(home, R.id.edittext_account_number, "123456789012345");
        tap(home.findViewById(R.id.button_link_account));
        assertEquals(home.getString(R.string.account_aeon_number_validation), error(home, R.id.wrapper_account_number));

        // No confirm dialog opened for any attempt, and after going back the list still has four
        // rows, so nothing was linked.
        assertNull(dialog());
        home.onBackPressed();
        pause(300);
        assertEquals(4, ((RecyclerView) home.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
    }
}
