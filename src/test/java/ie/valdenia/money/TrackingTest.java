package ie.valdenia.money;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.os.Looper;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.gson.JsonObject;
import com.segment.analytics.Analytics;
import com.taltero.sdk._RadarJobService;

import ie.valdenia.money.consumer.R;
import ie.valdenia.stubserver.MoneyServer;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.time.Duration;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** Location tracking with the signed-in screens, transaction locations and analytics. */
@RunWith(RobolectricTestRunner.class)
public class TrackingTest {

    /**
     * received reads only the analytics messages the server filed under this key.
     */
    private static final String WRITE_KEY = "dummySegmentWriteKeyRelease000000";

    /**
     * Started before the app, as on a device: the app asks for its analytics settings as it
     * starts.
     */
    private static MoneyServer server;
    private Application app;
    /**
     * select can be called from whatever thread opens a connection, so adds are synchronized.
     */
    private final List<URI> contacted = Collections.synchronizedList(new ArrayList<>());
    /**
     * Captured when the test object is built, before watchConnections replaces the default, so
     * restoreProxies can put it back.
     */
    private final ProxySelector proxies = ProxySelector.getDefault();

    @BeforeClass
    public static void startServer() throws Exception {
        // One server for the class instead of one per test.
        server = MoneyServer.start(18080);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void watchConnections() {
        app = RuntimeEnvironment.getApplication();
        // Every connection the app's HTTP clients open asks the proxy selector first.
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                contacted.add(uri);
                // Direct connections: the selector only records, it never reroutes.
                return Collections.singletonList(Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        LocationDriver.allowLocation();
    }

    @After
    public void restoreProxies() {
        ProxySelector.setDefault(proxies);
    }

    private ActivityController<HomeActivity> signedInHome() {
        // Signs in through AppDriver, not through the sign-in screens, then sets up HomeActivity.
        AppDriver.signIn(server, "+95", "9770000001", "135790");
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        AppDriver.settle(1000);
        return home;
    }

    private String deviceId() {
        // Null until the tracking SDK has stored a device id; the server's tracked user and events
        // are looked up by it.
        return app.getSharedPreferences("taltero.sdk", 0).getString("deviceId", null);
    }

    /** The system runs the tracking job the last location scheduled, if any; true if it did. */
    private boolean runTrackingJob() {
        JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Null when no job is pending under this id, which is how the second test shows that
        // tracking stopped.
        JobInfo job = shadowOf(scheduler).getPendingJob(2);
        if (job == null) {
            return false;
        }
        // Cancelled before it runs, so a later call finds a job only if a newer location scheduled
        // one.
        scheduler.cancel(2);
        _RadarJobService service = Robolectric.buildService(_RadarJobService.class).create().get();
        // Only the job id and the pending job's extras are passed; every other field of the
        // parameters is left empty.
        service.onStartJob(new JobParameters(null, null, 2, job.getExtras(), null, null, 0,
                false, false, false, null, null, null));
        AppDriver.settle(500);
        return true;
    }

    /**
     * Polls up to 100 times with a 100 ms settle between polls. Null means not yet, so callers
     * checking a condition return true or null, never false.
     */
    private static <T> T await(Supplier<T> value) {
        for (int i = 0; i < 100; i++) {
            T v = value.get();
            if (v != null) {
                return v;
            }
            AppDriver.settle(100);
        }
        throw new AssertionError("not reached");
    }

    /** The first analytics message of a type and name the server has received, waiting for it. */
    private JsonObject received(String type, String name) {
        return await(() -> {
            for (JsonObject m : server.tracking().analytics(WRITE_KEY)) {
                // A track message carries its name in "event", a screen message in "name"; for
                // identify, n stays null and the name argument is null to match any.
                String n = m.has("event") ? m.get("event").getAsString() : m.has("name") ? m.get("name").getAsString() : null;
                if (type.equals(m.get("type").getAsString()) && (name == null || name.equals(n))) {
                    return m;
                }
            }
            return null;
        });
    }

    @Test
    public void signedInUsersPlaceIsTrackedAndItsAnalyticsReachOnlyThisMachine() throws Exception {
        // The first fix, taken before sign-in, is not at the agent's shop.
        LocationDriver.fix(16.8000, 96.1400);
        HomeActivity home = signedInHome().get();

        // Carried to a cash agent's shop: the location is reported, and it is inside its geofence.
        LocationDriver.fix(16.7746, 96.1589);
        assertTrue(runTrackingJob());
        // Waits until the server has the user, since the report may arrive after the job returns.
        Map<String, Object> user = await(() -> server.tracking().trackedUser(deviceId()));
        assertEquals(16.7746, (Double) user.get("latitude"), 1e-9);
        assertEquals(96.1589, (Double) user.get("longitude"), 1e-9);
        assertEquals("A1001", user.get("cashAgentId"));
        // Exactly one event so far: entering the geofence.
        assertEquals(List.of("user.entered_geofence"), server.tracking().trackEvents(deviceId()));

        // A cash in started there: the event, then its place, go to analytics.
        home.findViewById(R.id.home_cash_services).performClick();
        AppDriver.settle(300);
        ShadowDialog.getLatestDialog().findViewById(R.id.with_cash_agent).performClick();
        AppDriver.settle(500);
        ((TextView) home.findViewById(R.id.cash_in_input_amount)).setText("20000");
        home.findViewById(R.id.cash_in_button).performClick();
        AppDriver.settle(300);
        LocationDriver.fix(16.7746, 96.1589);
        // The analytics settings enabled Google Analytics: the event reaches it through the
        // integration, as it reaches the collector once the queue is flushed.
        await(() -> {
            // Reads the last tracker's recorded hits by reflection; "&ea" is the event action and
            // "&tid" the tracking id of a Google Analytics hit.
            List<?> trackers = ReflectionHelpers.getField(GoogleAnalytics.getInstance(app), "trackers");
            List<Map<String, String>> hits = trackers.isEmpty() ? List.of()
                    : ReflectionHelpers.getField(trackers.get(trackers.size() - 1), "hits");
            return hits.stream().anyMatch(h -> "Started Cash In from Location".equals(h.get("&ea"))
                    && "UA-00000000-1".equals(h.get("&tid"))) ? true : null;
        });
        // Sends the queued analytics events now; received then finds them on the server.
        Analytics.with(app).flush();

        JsonObject started = received("track", "Started Cash In");
        assertEquals("Transactions", started.getAsJsonObject("properties").get("category").getAsString());
        JsonObject place = received("track", "Started Cash In from Location");
        // The location is formatted with six decimals: 16.7746 becomes "16.774600".
        assertEquals("16.774600, 96.158900", place.getAsJsonObject("properties").get("Location").getAsString());
        JsonObject identify = received("identify", null);
        assertEquals("+959770000001", identify.get("userId").getAsString());
        assertEquals("16.774600, 96.158900", identify.getAsJsonObject("traits").get("lastKnownLocation").getAsString());

        // At least one connection was recorded, and each one went to 127.0.0.1.
        assertTrue(contacted.size() > 0);
        for (URI uri : contacted) {
            assertEquals(uri.toString(), "127.0.0.1", uri.getHost());
        }
    }

    @Test
    public void trackingStopsWithTheScreensAndLeavingAnAgentIsAnEvent() throws Exception {
        LocationDriver.fix(16.7746, 96.1589);
        ActivityController<HomeActivity> home = signedInHome();
        // A fix just next to the one before, still at the shop.
        LocationDriver.fix(16.7745, 96.1588);
        assertTrue(runTrackingJob());
        await(() -> server.tracking().trackedUser(deviceId()));

        // Walking away from the shop, still on screen: the next report (at most one a minute)
        // has the exit as its event.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        LocationDriver.fix(16.7900, 96.1700);
        assertTrue(runTrackingJob());
        // Waits for the second event before comparing the whole list.
        await(() -> server.tracking().trackEvents(deviceId()).size() == 2 ? true : null);
        assertEquals(List.of("user.entered_geofence", "user.exited_geofence"), server.tracking().trackEvents(deviceId()));
        // After the exit the tracked user has no cash agent.
        assertNull(server.tracking().trackedUser(deviceId()).get("cashAgentId"));

        // The screens gone, locations are no longer tracked.
        home.pause().stop();
        LocationDriver.fix(16.7745, 96.1588);
        // With the activity paused and stopped, a new fix schedules no job.
        assertTrue(!runTrackingJob());
        home.restart().start().resume();
        LocationDriver.fix(16.7745, 96.1588);
        // After restart and resume, a new fix schedules a job again.
        assertTrue(runTrackingJob());
    }
}
