/*
 * Tests the pay-TV subscription under Robolectric against a stub server: the user opens the TV
 * account, then renews it, changes plan and months, or links a new card. Plan choices and month
 * choices appear in the same RecyclerView, which choose searches by label. Prices come from the
 * server, and each completed payment adds a 100 Ks fee. For example, 100,000 − 15,000 − 100 =
 * 84,900.
 */
package ie.valdenia.money;

import static ie.valdenia.money.BillPayDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import ie.valdenia.money.consumer.R;
import ie.valdenia.stubserver.MoneyServer;

import java.math.BigDecimal;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The pay-TV subscription: linking a card through its details, renewing the current plan,
 * and changing plan and months at the server's prices.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class CanalPlusTest {

    /**
     * The company name as it appears on the linked row and in the company picker; row and
     * pickCompany find the account by this text.
     */
    private static final String TV = "SkyBowl TV";

    private MoneyServer server;

    /**
     * A fresh server per test on a fixed port, stopped after each test so the next one can start
     * it again.
     */
    @Before
    public void startServer() throws Exception {
        server = MoneyServer.start(18080);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void userRenewsTheCurrentPlan() {
        HomeActivity home = openBills(server, "9770000001", "135790");
        tap(row(home, TV).findViewById(R.id.btn_make_payment));
        // Before any payment, the TV screen shows the card number, subscriber number, current
        // plan, its price and its months.
        assertTrue(screen(home).containsAll(List.of("12345678901234", "SUB-100001", "Family", "15,000 Ks", "1 month")));

        tap(home.findViewById(R.id.btn_renew_plan));
        // Renewal keeps the current plan and months: 100,000 − 15,000 − 100 = 84,900.
        assertTrue(dialogTexts().toString(), dialogTexts().containsAll(List.of("Family", "1 month", "15,000 Ks", "100 Ks", "84,900 Ks")));
        press(AlertDialog.BUTTON_POSITIVE);

        assertTrue(screen(home).toString(), screen(home).containsAll(List.of("Payment complete", "SUB-100001", "Family", "15,000 Ks", "84,900 Ks")));
        assertEquals(new BigDecimal("84900.00"), server.balance("+95", "9770000001"));
    }

    @Test
    public void cardFoundOnLinkingIsShownThenLinked() {
        HomeActivity home = askToLinkCard();
        // The card's details, including a date, come from the server and are shown before the link
        // is completed.
        assertTrue(screen(home).containsAll(List.of("SUB-100002", "CT-55002", "Essential", "24,000 Ks", "3 months", "2030-06-30")));

        tap(home.findViewById(R.id.btn_complete_link));
        // After completing, the accounts list shows the new row with the card and subscriber
        // numbers.
        assertTrue(screen(home).toString(), screen(home).containsAll(List.of(TV, "Smart card number: 23456789012345", "Subscriber number: SUB-100002")));
    }

    @Test
    public void theFoundCardIsShownAgainWhenAndroidRebuildsItsScreen() {
        HomeActivity home = askToLinkCard();

        // As after a process restore: a new instance from the class and the saved arguments. Home
        // itself can't be turned here, as the link screen beneath has no empty constructor.
        FragmentManager fragments = home.getSupportFragmentManager();
        Fragment shown = fragments.findFragmentById(R.id.home_container);
        // The factory builds the fragment from its class name alone and gets only the saved
        // arguments. The found card must therefore come back from those arguments, not from the
        // old instance.
        Fragment rebuilt = fragments.getFragmentFactory().instantiate(home.getClassLoader(), shown.getClass().getName());
        rebuilt.setArguments(shown.getArguments());
        // commitNow runs the replace at once, so the screen can be read on the next line.
        fragments.beginTransaction().replace(R.id.home_container, rebuilt).commitNow();
        assertTrue(screen(home).toString(), screen(home).containsAll(List.of("23456789012345", "SUB-100002", "CT-55002", "Essential")));
    }

    @Test
    public void userChangesPlanAndMonthsAtTheServersPrices() {
        HomeActivity home = openBills(server, "9770000001", "135790");
        tap(row(home, TV).findViewById(R.id.btn_make_payment));
        tap(home.findViewById(R.id.btn_upgrade_plan));
        // Monthly prices come from the server, one button per plan.
        assertTrue(screen(home).containsAll(List.of("Essential (8000 a month)", "Family (15000 a month)", "Premium (25000 a month)")));

        choose(home, "Essential (8000 a month)");
        // Months are offered as totals: 8,000 × 3 = 24,000 and 8,000 × 6 = 48,000.
        assertTrue(screen(home).containsAll(List.of("1 month - 8000", "3 months - 24000", "6 months - 48000")));
        choose(home, "3 months - 24000");
        // Picking a duration goes straight to the confirm dialog: 100,000 − 24,000 − 100 = 75,900.
        assertTrue(dialogTexts().toString(), dialogTexts().containsAll(List.of("Essential", "3 months", "24,000 Ks", "75,900 Ks")));
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(screen(home).toString(), screen(home).containsAll(List.of("Payment complete", "Essential", "24,000 Ks")));

        tap(home.findViewById(R.id.button_another_payment));
        tap(row(home, TV).findViewById(R.id.btn_make_payment));
        // Reopening the account shows the newly paid plan and months as current.
        assertTrue(screen(home).toString(), screen(home).containsAll(List.of("Essential", "24,000 Ks", "3 months")));
    }

    @Test
    public void eachPlanStepIsShownAgainAfterTheDeviceTurns() {
        HomeActivity home = openBills(server, "9770000001", "135790");
        tap(row(home, TV).findViewById(R.id.btn_make_payment));
        tap(home.findViewById(R.id.btn_upgrade_plan));
        choose(home, "Essential (8000 a month)");

        home = AppDriver.turnHome();
        // After recreate, Essential's month list is still shown. Each back press then goes up one
        // step: first to the plan list, then to the card's details.
        assertTrue(screen(home).toString(), screen(home).containsAll(List.of("1 month - 8000", "3 months - 24000")));
        home.onBackPressed();
        pause(300);
        assertTrue(screen(home).toString(), screen(home).containsAll(List.of("Essential (8000 a month)", "Premium (25000 a month)")));
        home.onBackPressed();
        pause(300);
        assertTrue(screen(home).toString(), screen(home).containsAll(List.of("12345678901234", "SUB-100001", "Family")));
    }

    @Test
    public void planBeyondTheBalanceIsRefused() {
        HomeActivity home = openBills(server, "9770000001", "135790");
        tap(row(home, TV).findViewById(R.id.btn_make_payment));
        tap(home.findViewById(R.id.btn_upgrade_plan));
        choose(home, "Premium (25000 a month)");
        // Premium for six months is 25,000 × 6 = 150,000, more than the 100,000 balance, so the
        // dialog reports the refusal and no money moves.
        choose(home, "6 months - 150000");
        assertTrue(dialogTexts().toString(), dialogTexts().containsAll(List.of("Insufficient funds", "150,000 Ks", "100,000 Ks")));
        assertEquals(new BigDecimal("100000.00"), server.balance("+95", "9770000001"));
    }

    /** As the merchant, asks to link a card of the TV company, which shows the card's details. */
    private HomeActivity askToLinkCard() {
        HomeActivity home = openBills(server, "9770000002", "246801");
        tap(home.findViewById(R.id.btn_add_new_acc));
        pickCompany(home, TV);
        // The card number the server answers with the details checked in
        // cardFoundOnLinkingIsShownThenLinked.
        type(home, R.id.edittext_account_number, "23456789012345");
        tap(home.findViewById(R.id.button_link_account));
        return home;
    }

    /** Taps the plan or duration button with the given label. */
    private static void choose(HomeActivity home, String label) {
        RecyclerView list = home.findViewById(R.id.planListRecyclerView);
        // Only rows the RecyclerView has laid out are its children, so a label scrolled beyond
        // them is not found; the tall screen qualifier keeps these short lists within view.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(label)) {
                tap(list.getChildAt(i).findViewById(R.id.btn_plan));
                return;
            }
        }
        // The list's texts go into the message, so a missing label shows what was offered instead.
        throw new AssertionError("no " + label + " in " + texts(list));
    }
}
