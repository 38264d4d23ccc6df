/*
 * Signs two MoneyServer users in and checks the signed-in home screen: the tiles, name and
 * balance, the welcome dialog and the airtime bonus offer. MoneyUi reads the screen and the dialog
 * showing. pullToRefresh reloads balance and bonuses, and the name line is tapped only after that
 * reload, because the offer rests on it. The server's own balance is read too, to show the claimed
 * bonus leaves the wallet unchanged.
 */
package ie.valdenia.money;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ie.valdenia.money.consumer.R;
import ie.valdenia.stubserver.MoneyServer;

import java.math.BigDecimal;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The signed-in home screen, its welcome dialog and the airtime bonus. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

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
    public void homeShowsNameBalanceTilesAndClaimsTheAirtimeBonus() {
        HomeActivity home = AppDriver.home(server, "9770000001", "135790");

        List<String> screen = MoneyUi.screen(home);
        assertTrue(screen.toString(), screen.containsAll(List.of("Aung Min", "Cash in / Cash out", "Airtime top-up",
                "Send money", "Pay a merchant", "Pay bills", "Rewards", "Bank account", "Get help")));
        // The balance is shown with a thousands separator and the "Ks" suffix: 100000 shows as
        // "100,000 Ks".
        assertEquals("100,000 Ks", MoneyUi.balance(home));
        // This user sees no welcome dialog.
        assertNull("a verified account gets no welcome", MoneyUi.dialog());

        // Pulling down reloads balance and bonuses; the name line then offers the bonus.
        MoneyUi.pullToRefresh(home);
        MoneyUi.tap(home, R.id.top_message_text);
        assertTrue(MoneyUi.dialogTexts().containsAll(List.of("Claim airtime bonus", "+95 9770000001", "1,000 Ks")));
        MoneyUi.confirm();
        assertTrue(MoneyUi.dialogTexts().toString(), MoneyUi.dialogTexts().contains("Bonus airtime sent"));

        // The bonus is airtime for the phone: the wallet keeps its balance.
        assertEquals(0, new BigDecimal("100000").compareTo(server.balance("+95", "9770000001")));
        MoneyUi.pullToRefresh(home);
        assertEquals("100,000 Ks", MoneyUi.balance(home));
    }

    @Test
    public void welcomeOnFirstLaunchOnlyAndNoBonusOfferedWithoutOne() {
        // This user gets the welcome dialog on first launch and has no bonus to claim.
        HomeActivity home = AppDriver.home(server, "9660000003", "975310");
        assertTrue(MoneyUi.dialogTexts().toString(), MoneyUi.dialogTexts().contains("Welcome"));
        MoneyUi.tapInDialog(R.id.btn_dismiss);
        assertNull(MoneyUi.dialog());
        assertEquals("2,000 Ks", MoneyUi.balance(home));

        MoneyUi.pullToRefresh(home);
        home.findViewById(R.id.top_message_text).performClick();
        AppDriver.settle(500);
        // Tapping the name line without a bonus opens no dialog.
        assertNull("no bonus, no offer", MoneyUi.dialog());

        // Finishing Home and building a new one is a second launch; the welcome must not show
        // again, so having shown it is remembered beyond the first activity.
        home.finish();
        Robolectric.buildActivity(HomeActivity.class).setup();
        AppDriver.settle(800);
        assertNull("the welcome shows once", MoneyUi.dialog());
    }
}
