/*
 * Checks transaction history for one signed-in account against a MoneyServer started on port 18080
 * for each test. The first test dates invoices across 40 days with the server's clock, then checks
 * paging, the day filter, and paying a pending invoice from its row. The second opens a trans deep
 * link before sign-in and expects the filtered history after it, only once. The third checks the
 * empty state of an account with no transactions. UserScreens helpers tap views, find rows by text
 * and read dialog texts.
 */
package ie.valdenia.money;

import static ie.valdenia.money.UserScreens.dialogTexts;
import static ie.valdenia.money.UserScreens.rowWith;
import static ie.valdenia.money.UserScreens.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import androidx.recyclerview.widget.RecyclerView;

import ie.valdenia.money.consumer.R;
import ie.valdenia.stubserver.MoneyServer;

import java.math.BigDecimal;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The transaction history, its pages and day filter, and a pending request opened from it. */
@RunWith(RobolectricTestRunner.class)
public class TransactionHistoryTest {

    private static final String HLA_HLA = "9770000002";
    /**
     * Seconds in a day, the unit advanceClock is given here.
     */
    private static final long DAY = 86_400;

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
    public void historyPagesFiltersByDayAndOpensPendingInvoice() throws Exception {
        // Forty days ago a distributor sent an invoice; today 24 more came besides the seeded one.
        server.advanceClock(-40 * DAY);
        server.sendInvoice(null, "+95", HLA_HLA, "INV-OLD", new BigDecimal("5000"));
        server.advanceClock(40 * DAY);
        // 24 new invoices plus the one already there make 25 within the last 30 days.
        for (int i = 0; i < 24; i++) {
            server.sendInvoice(null, "+95", HLA_HLA, "INV-" + i, new BigDecimal("1000"));
        }
        HomeActivity home = AppDriver.home(server, HLA_HLA, "246801");
        tap(home.findViewById(R.id.btnBalance));
        Activity history = AppDriver.follow(home, 1);
        assertEquals(TransactionHistoryActivity.class, history.getClass());
        AppDriver.settle(1000);

        // The last 30 days, one page of 20, then the next page as the list scrolls to its end.
        RecyclerView list = history.findViewById(R.id.activity_list);
        // The first page holds 20 rows; scrolling to its last row, position 19, loads the other 5.
        assertEquals(20, list.getAdapter().getItemCount());
        list.scrollToPosition(19);
        AppDriver.settle(1500);
        assertEquals(25, list.getAdapter().getItemCount());
        // The 40-day-old invoice lies outside the default 30 days.
        assertNull(rowWith(list, "Invoice INV-OLD from Shwe Drinks Distribution", R.id.activity_description));

        // Row 2 of the filter list is asserted below to be the label for all transactions, which
        // brings in the old invoice.
        chooseDays(history, 2);
        assertEquals(history.getString(R.string.activity_filter_last_all),
                ((TextView) history.findViewById(R.id.activity_day_filter)).getText().toString());
        assertNotNull(rowWith(list, "Invoice INV-OLD from Shwe Drinks Distribution", R.id.activity_description));

        // A pending invoice opens as when it arrives; once paid it shows as money out.
        tap(rowWith(list, "Invoice INV-2024-0001 from Shwe Drinks Distribution", R.id.activity_description));
        assertTrue(dialogTexts().contains("Route 7"));
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.btn_pay_now));
        assertTrue(dialogTexts().contains("Payment complete"));
        tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        // Confirming the payment dialog finishes the history activity.
        assertTrue(history.isFinishing());

        tap(home.findViewById(R.id.btnBalance));
        // A new history activity is opened, so the list shows the state after payment.
        list = AppDriver.follow(home, 1).findViewById(R.id.activity_list);
        AppDriver.settle(1000);
        View paid = rowWith(list, "Invoice INV-2024-0001 from Shwe Drinks Distribution", R.id.activity_description);
        // Once paid, the invoice's row shows its amount as money out.
        assertEquals("-25,000 Ks", ((TextView) paid.findViewById(R.id.activity_amount)).getText().toString());
    }

    @Test
    public void transLinkOpensHistoryWithMatchingRowsAfterSignIn() throws Exception {
        server.sendInvoice(null, "+95", HLA_HLA, "INV-555", new BigDecimal("1000"));
        // The link is sent to LaunchActivity while nobody is signed in, so it must lead to the
        // login screen first.
        Activity launch = AppDriver.start(new Intent(Intent.ACTION_VIEW, Uri.parse("ongo://trans?q=0001"))
                .setClassName(RuntimeEnvironment.getApplication(), LaunchActivity.class.getName()));
        assertEquals(LoginActivityV2.class, AppDriver.follow(launch, 1).getClass());

        HomeActivity home = AppDriver.home(server, HLA_HLA, "246801");
        // After sign-in, home opens the history itself.
        Activity history = AppDriver.follow(home, 1);
        assertEquals(TransactionHistoryActivity.class, history.getClass());
        AppDriver.settle(1000);
        RecyclerView list = history.findViewById(R.id.activity_list);
        // One row: the filter "0001" matches INV-2024-0001 and not INV-555.
        assertEquals(1, list.getAdapter().getItemCount());
        assertNotNull(rowWith(list, "Invoice INV-2024-0001 from Shwe Drinks Distribution", R.id.activity_description));

        // The link is used once: Home opened again stays Home.
        HomeActivity again = AppDriver.home(server, HLA_HLA, "246801");
        // Drains every activity the second home started; an intent without a component counts as
        // "" and passes.
        for (Intent next; (next = shadowOf(again).getNextStartedActivity()) != null; ) {
            assertNotEquals(TransactionHistoryActivity.class.getName(), next.getComponent() == null ? "" : next.getComponent().getClassName());
        }
    }

    @Test
    public void emptyHistorySaysNoTransactions() throws Exception {
        // An account with no transactions, signed in with its PIN.
        HomeActivity home = AppDriver.home(server, "9660000003", "975310");
        tap(home.findViewById(R.id.btnBalance));
        Activity history = AppDriver.follow(home, 1);
        AppDriver.settle(1000);
        RecyclerView list = history.findViewById(R.id.activity_list);
        // The list holds one item even with no transactions: the row that shows the empty message.
        assertEquals(1, list.getAdapter().getItemCount());
        // Zaw Win's account is in Burmese.
        assertTrue(AppDriver.visibleTexts(history).toString(), AppDriver.visibleTexts(history).contains("\u1004\u103d\u1031\u1015\u1031\u1038\u1004\u103d\u1031\u101a\u1030 \u1019\u1010\u103d\u1031\u1037\u1015\u102b"));
    }

    /** Taps the day filter and picks a row from its list. */
    private static void chooseDays(Activity activity, int row) {
        activity.findViewById(R.id.activity_day_filter).requestFocus();
        AppDriver.settle(300);
        UserScreens.pick(activity, row);
        // Longer settle, as changing the filter reloads the list.
        AppDriver.settle(1500);
    }
}
