/*
 * Runs bill payments end to end under Robolectric against a stub money server. Each test signs a
 * seeded user in, taps a linked account's pay or edit button, confirms in a dialog, and then
 * checks both the texts on screen and the balance the server reports. The numbers follow one
 * pattern: the two users start at 100,000 Ks and 50,000 Ks, as the refused payments show. Every
 * completed payment here also costs a 100 Ks fee. A refused payment leaves the balance as it was.
 */
package ie.valdenia.money;

import static ie.valdenia.money.BillPayDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;

import ie.valdenia.money.canalplus.BillPayFragment;
import ie.valdenia.money.consumer.R;
import ie.valdenia.money.fragments.HomeFragment;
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
import org.robolectric.annotation.Config;

/**
 * Paying a linked account: the custom-field bill form, the list's own pay dialog, the
 * rent-to-own and provider payment screens, refusals, and the bill link opened from outside.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class BillPaymentTest {

    private MoneyServer server;

    @Before
    public void startServer() throws Exception {
        // The port is fixed, so the previous test's server must be stopped before this one can
        // listen on it again.
        server = MoneyServer.start(18080);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void userPaysABillWithItsFieldsAndSeesTheReceipt() {
        HomeActivity home = openBills(server, "9770000001", "135790");
        tap(row(home, "Riverside School Fees").findViewById(R.id.btn_make_payment));
        // The form shows the account number and its custom field with the value stored when the
        // account was linked.
        assertTrue(screen(home).containsAll(List.of("Riverside School Fees", "20231", "Student name", "Thida")));

        // Field 0 is the form's first custom field; the confirm dialog shows it again under its
        // label, Term, with the typed value.
        typeField(home, 0, "Term 2");
        type(home, R.id.edittext_amount, "20000");
        tap(home.findViewById(R.id.button_make_payment));
        // Worked: 100,000 balance − 20,000 amount − 100 fee = 79,900 Ks. The dialog's texts are
        // the assertion message, so a miss shows what was there instead.
        assertTrue(dialogTexts().toString(), dialogTexts().containsAll(List.of("Term", "Term 2", "20,000 Ks", "100 Ks", "79,900 Ks")));
        press(AlertDialog.BUTTON_POSITIVE);

        assertTrue(screen(home).toString(), screen(home).containsAll(List.of("Payment complete", "Term 2", "20,000 Ks", "79,900 Ks")));
        // The server's own balance, kept to two decimals, must match what the receipt showed.
        assertEquals(new BigDecimal("79900.00"), server.balance("+95", "9770000001"));
    }

    @Test
    public void listPayDialogPaysTheOpenBillOnceThenFindsNone() {
        HomeActivity home = openBills(server, "9770000001", "135790");
        tap(row(home, "Metro Power").findViewById(R.id.btn_make_payment));
        // This row opens no form: the dialog comes straight from the list with the open bill's
        // number and amount, and 100,000 − 23,000 − 100 = 76,900.
        assertTrue(dialogTexts().toString(), dialogTexts().containsAll(List.of("YGN-00012345", "23,000 Ks", "100 Ks", "76,900 Ks")));
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(screen(home).containsAll(List.of("Payment complete", "23,000 Ks")));

        // Back to the list for a second try at the same bill, which is now paid.
        tap(home.findViewById(R.id.button_another_payment));
        tap(row(home, "Metro Power").findViewById(R.id.btn_make_payment));
        // The second try finds no bill, and the balance stays at 76,900, so the bill was charged
        // only once.
        assertTrue(dialogTexts().toString(), dialogTexts().contains("Bill not found"));
        assertEquals(new BigDecimal("76900.00"), server.balance("+95", "9770000001"));
    }

    @Test
    public void rentToOwnAndProviderScreensPayTheirAccounts() {
        HomeActivity home = openBills(server, "9770000002", "246801");
        tap(row(home, "SunHome Rent-to-Own").findViewById(R.id.btn_make_payment));
        // Turning the device checks that the rent-to-own screen comes back from saved state. home
        // must take the rebuilt activity, because the old instance was destroyed.
        home = AppDriver.turnHome();
        tap(home.findViewById(R.id.btn_installment));
        // This user starts at 50,000: 50,000 − 15,000 − 100 = 34,900.
        assertTrue(dialogTexts().toString(), dialogTexts().containsAll(List.of("Installment payment", "15,000 Ks", "34,900 Ks")));
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(screen(home).containsAll(List.of("Payment complete", "100200300400", "15,000 Ks")));

        tap(home.findViewById(R.id.button_another_payment));
        // Opens the account through its edit button, then pays from the edit screen.
        tap(row(home, "Hilltop Broadband").findViewById(R.id.btn_edit_account));
        tap(home.findViewById(R.id.button_pay_bill));
        // A preset amount button: 34,900 − 5,000 − 100 = 29,800.
        tap(home.findViewById(R.id.btn5k));
        assertTrue(dialogTexts().toString(), dialogTexts().containsAll(List.of("958987654321", "5,000 Ks", "29,800 Ks")));
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(screen(home).containsAll(List.of("Payment complete", "5,000 Ks", "29,800 Ks")));
        assertEquals(new BigDecimal("29800.00"), server.balance("+95", "9770000002"));
    }

    @Test
    public void paymentBeyondTheBalanceIsDenied() {
        HomeActivity home = openBills(server, "9770000001", "135790");
        tap(row(home, "Lanthit Finance").findViewById(R.id.btn_make_payment));
        type(home, R.id.edittext_amount, "150000");
        tap(home.findViewById(R.id.button_make_payment));
        // 150,000 is more than the 100,000 balance, so the dialog reports the refusal with the
        // amount and fee, and the server balance stays at 100,000.
        assertTrue(dialogTexts().toString(), dialogTexts().containsAll(List.of("Payment denied", "150,000 Ks", "100 Ks")));
        assertEquals(new BigDecimal("100000.00"), server.balance("+95", "9770000001"));
    }

    @Test
    public void providerScreensShowWhatTheServerRefuses() {
        HomeActivity home = openBills(server, "9770000002", "246801");
        tap(row(home, "SunHome Rent-to-Own").findViewById(R.id.btn_make_payment));
        tap(home.findViewById(R.id.btn_option_to_purchase));
        // Option to purchase asks 120,000 against a balance of 50,000, and the refusal names both.
        assertTrue(dialogTexts().toString(), dialogTexts().containsAll(List.of("Insufficient funds", "120,000 Ks", "50,000 Ks")));
        press(AlertDialog.BUTTON_POSITIVE);

        home.onBackPressed();
        // The pause lets the fragment change run before the list row is looked up.
        pause(300);
        tap(row(home, "Hilltop Broadband").findViewById(R.id.btn_make_payment));
        type(home, R.id.txt_custom_topup_amount, "2000");
        tap(home.findViewById(R.id.btnCustomTopup));
        // 2,000 is refused with this error under the amount field, and the balance shows that
        // nothing was charged.
        assertEquals(home.getString(R.string.account_ananda_topup_amount_least_3000), error(home, R.id.wrapper_top_up_amount));
        assertEquals(new BigDecimal("50000.00"), server.balance("+95", "9770000002"));
    }

    @Test
    public void billLinkOpensBillPaymentAfterSignInOnce() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A link as a browser would send it; the package manager picks which of the app's
        // activities takes it.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("ongo://bill?v=2aec3787")).addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo target = app.getPackageManager().resolveActivity(link, 0);
        // AppDriver.start needs an explicit component, so the resolved class is set on the intent.
        // follow then runs up to three activities that the link screen starts in turn.
        AppDriver.follow(AppDriver.start(link.setClassName(app, target.activityInfo.name)), 3);

        AppDriver.signIn(server, "+95", "9770000001", "135790");
        // Home is built directly after signing in, as the login screens would do, and must open on
        // the bill-payment screen the link asked for.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        pause(1000);
        assertEquals(BillPayFragment.class, home.getSupportFragmentManager().findFragmentById(R.id.home_container).getClass());

        tap(row(home, "Lanthit Finance").findViewById(R.id.btn_make_payment));
        type(home, R.id.edittext_amount, "45000");
        tap(home.findViewById(R.id.button_make_payment));
        press(AlertDialog.BUTTON_POSITIVE);
        tap(home.findViewById(R.id.button_payment_home));
        // Going home after paying starts a fresh Home. Its fragment must be the ordinary home
        // screen, so the link is acted on only once.
        Activity next = AppDriver.start(shadowOf(home).getNextStartedActivity());
        pause(1000);
        assertEquals(HomeFragment.class, ((HomeActivity) next).getSupportFragmentManager().findFragmentById(R.id.home_container).getClass());
    }
}
