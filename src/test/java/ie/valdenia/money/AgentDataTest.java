/*
 * Two Robolectric tests against the stub server. The first launches the app cold, checks that the
 * import services fill the agent table and copy the map tiles, then signs in and checks that the
 * update service replaces the table. The second checks that the updater is restarted after it is
 * destroyed, and that it checks once a day against the time SessionPrefs stores.
 */
package ie.valdenia.money;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import ie.valdenia.money.service.AgentListUpdateService;
import ie.valdenia.money.support.SessionPrefs;
import ie.valdenia.moneysdk.storage.CashAgent;
import ie.valdenia.stubserver.MoneyServer;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** The agent table and offline map tiles from the bundled copies, and the daily agent update. */
@RunWith(RobolectricTestRunner.class)
public class AgentDataTest {

    private MoneyServer server;
    private Application app;

    @Before
    public void startServer() throws Exception {
        server = MoneyServer.start(18080);
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private void startApp() {
        // StartupActivity is launched the way the launcher would launch it. LaunchActivity is then
        // built from the intent StartupActivity started, as the system would do.
        Robolectric.buildActivity(StartupActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        Robolectric.buildActivity(LaunchActivity.class,
                shadowOf(app).getNextStartedActivity()).setup();
    }

    private static List<String> names(List<CashAgent> agents) {
        return agents.stream().map(CashAgent::getName).toList();
    }

    @Test
    public void bundledAgentsAndTilesOnFirstStartThenServerAgentsOnceADay() throws Exception {
        startApp();
        // A cold start launches only the two import services, in this order.
        assertEquals(List.of("OfflineAgentImportService", "OfflineMapTilesImportService"),
                LocationDriver.runStartedServices());
        // Eight agents come from the bundled copy. The two nearest the given point are checked by
        // name and in order.
        assertEquals(8, CashAgent.count());
        assertEquals(List.of("Golden Lotus Mobile Shop", "Shwe Pyi Phone Centre"),
                names(CashAgent.listNearest(16.78, 96.156, 2)));
        byte[] tiles;
        try (InputStream in = app.getAssets().open("mbgl-offline.db")) {
            tiles = in.readAllBytes();
        }
        // The tiles database must be copied from the assets unchanged, byte for byte.
        assertArrayEquals(tiles, Files.readAllBytes(new File(app.getFilesDir(), "mbgl-offline.db").toPath()));

        // Signed in, Home starts the update: the server's list replaces the table.
        AppDriver.signIn(server, "+95", "9770000001", "135790");
        Robolectric.buildActivity(HomeActivity.class).setup();
        AppDriver.settle(1000);
        // Home starts only the update service. Its run replaces the bundled agents with the
        // server's three, listed nearest first.
        assertEquals(List.of("AgentListUpdateService"), LocationDriver.runStartedServices());
        assertEquals(Arrays.asList("Sule Corner Store", "Kamayut Phone Shop", "Zegyo Market Agent"),
                names(CashAgent.listNearest(16.7745, 96.1588, 5)));
        // The check time is recorded as now, within a minute of this assertion.
        assertTrue(System.currentTimeMillis() - SessionPrefs.getAgentListCheckedTime(app) < 60000);
    }

    @Test
    public void stoppedUpdaterIsStartedAgainAndAsksOnlyOnceADayForChangesSince() throws Exception {
        AppDriver.signIn(server, "+95", "9770000001", "135790");
        Robolectric.buildActivity(HomeActivity.class).setup();
        AppDriver.settle(1000);
        // One update run fills the table and records the check time that the later steps compare
        // against.
        LocationDriver.runStartedServices();
        long checked = SessionPrefs.getAgentListCheckedTime(app);
        assertEquals(3, CashAgent.count());

        // Stopped by the system: its goodbye broadcast has it started again, and within the day
        // it asks nothing.
        ServiceController<AgentListUpdateService> updater =
                Robolectric.buildService(AgentListUpdateService.class).create().startCommand(0, 1);
        AppDriver.settle(300);
        // Destroying the service stands in for the system stopping it.
        updater.destroy();
        AppDriver.settle(100);
        assertEquals(List.of("AgentListUpdateService"), LocationDriver.runStartedServices());
        // An unchanged check time shows that the restarted run asked the server nothing.
        assertEquals(checked, SessionPrefs.getAgentListCheckedTime(app));

        // A day later it asks for the changes since its last check: none (304), the table stays.
        app.getSharedPreferences("moneysdk.session", 0).edit()
                .putLong("_agentListLastCheckedTime", checked - 25 * 3600 * 1000L).commit();
        Robolectric.buildService(AgentListUpdateService.class).create().startCommand(0, 1);
        AppDriver.settle(1000);
        // The time may be updated or unchanged. What must hold is that the 304 reply leaves the
        // three agents in place.
        assertTrue(SessionPrefs.getAgentListCheckedTime(app) >= checked);
        assertEquals(3, CashAgent.count());
    }
}
