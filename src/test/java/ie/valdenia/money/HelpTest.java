/*
 * Signs a known user in against the MoneyServer, opens the help screen from its home tile and
 * checks the intent each help button starts. UserScreens.started picks a started intent by action,
 * so each button is tapped and checked in turn. The second test turns on Robolectric's activity
 * checking and registers only a browser for the store's web link, so the rate button has to fall
 * back from the market: link to that page.
 */
package ie.valdenia.money;

import static ie.valdenia.money.UserScreens.started;
import static ie.valdenia.money.UserScreens.tap;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import ie.valdenia.money.consumer.R;
import ie.valdenia.stubserver.MoneyServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The help screen calls, messages and opens the store page. */
@RunWith(RobolectricTestRunner.class)
public class HelpTest {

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
    public void helpDialsMessagesAndRates() {
        HomeActivity home = AppDriver.home(server, "9770000001", "135790");
        tap(home.findViewById(R.id.home_get_help));

        tap(home.findViewById(R.id.btnCallOngo));
        Intent dial = started(home, Intent.ACTION_DIAL);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The dial intent carries the support number as a tel: URI.
        assertEquals("tel:+9515550100", dial.getDataString());

        tap(home.findViewById(R.id.btnSendMsg));
        // The message button opens a page on the local server's port, so its link follows the
        // server the app is pointed at.
        assertEquals("http://127.0.0.1:18080/app/message", started(home, Intent.ACTION_VIEW).getDataString());

        tap(home.findViewById(R.id.btnRateReview));
        assertEquals("market://details?id=ie.valdenia.money.consumer", started(home, Intent.ACTION_VIEW).getDataString());
    }

    @Test
    public void withoutStoreAppRatingOpensTheStoreWebPage() {
        HomeActivity home = AppDriver.home(server, "9770000001", "135790");
        tap(home.findViewById(R.id.home_get_help));
        // Only a browser is installed: no app takes market: links.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "org.example.browser";
        browser.activityInfo.name = "Browser";
        // The browser is registered for exactly the web intent the app is expected to fall back
        // to, so only that intent can resolve.
        shadowOf(home.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=ie.valdenia.money.consumer")), browser);

        tap(home.findViewById(R.id.btnRateReview));
        assertEquals("https://play.google.com/store/apps/details?id=ie.valdenia.money.consumer",
                started(home, Intent.ACTION_VIEW).getDataString());
    }
}
