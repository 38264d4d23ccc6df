/*
 * Checks that a first launch from the launcher intent, with a fresh MoneyServer on port 18080,
 * lands on LaunchActivity showing its welcome and sign-in texts.
 */
package ie.valdenia.money;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import ie.valdenia.stubserver.MoneyServer;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {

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
    public void firstStartShowsOnboarding() throws Exception {
        Activity startup = Robolectric.buildActivity(StartupActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        Activity landed = AppDriver.follow(startup, 5);

        // On a first start the app stops at the launch screen rather than going on to sign-in or
        // home.
        assertEquals(LaunchActivity.class, landed.getClass());
        List<String> texts = AppDriver.visibleTexts(landed);
        assertTrue(texts.toString(), texts.contains("Welcome"));
        assertTrue(texts.toString(), texts.contains("I already have an account"));
    }
}
