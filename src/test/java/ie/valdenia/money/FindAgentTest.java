/*
 * Exercises the nearest-agent sheet on home and on the first-start hub: stepping through agents,
 * choosing one, directions, the agents map opened from a link, and the screens that ask the user
 * to turn on location or data. Location comes from LocationDriver fixes, and the main looper is
 * advanced by hand. A fix is therefore set before a screen asks for it and set again after the
 * screen starts listening. Tests change the device time zone and the default ProxySelector, and
 * both are restored after every test. The map test replaces the selector to record every URI the
 * app connects to.
 */
package ie.valdenia.money;

import static ie.valdenia.money.MoneyUi.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import ie.valdenia.money.consumer.R;
import ie.valdenia.money.fragments.FindAgentFragment;
import ie.valdenia.stubserver.MoneyServer;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.time.Duration;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.ItemizedOverlayWithFocus;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.OverlayItem;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;

/** The nearest agent on the home and hub sheets, another agent, directions, the agents map. */
@RunWith(RobolectricTestRunner.class)
public class FindAgentTest {

    private MoneyServer server;
    private Application app;
    private TimeZone zone;
    /**
     * Captured when the test instance is built, before any test replaces it, and put back after
     * each test.
     */
    private final ProxySelector proxies = ProxySelector.getDefault();

    @Before
    public void startServer() throws Exception {
        server = MoneyServer.start(18080);
        app = RuntimeEnvironment.getApplication();
        // Opening hours are kept in UTC and shown in the device's zone.
        zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Yangon"));
    }

    @After
    public void stopServer() {
        TimeZone.setDefault(zone);
        ProxySelector.setDefault(proxies);
        server.stop();
    }

    /** The app is started from the launcher: its start screen, onboarding on a first start. */
    private LaunchActivity startApp() throws Exception {
        // The launcher intent goes to StartupActivity. The LaunchActivity it starts is only
        // recorded by Robolectric, so AppDriver starts it.
        Activity startup = Robolectric.buildActivity(StartupActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        LaunchActivity launch = (LaunchActivity) AppDriver.start(shadowOf(startup).getNextStartedActivity());
        // Services that the start screen started are run here, because Robolectric only records
        // them.
        LocationDriver.runStartedServices();
        return launch;
    }

    private HomeActivity signedInHome() {
        return AppDriver.home(server, "9770000001", "135790");
    }

    private static void tap(Activity activity, int id) {
        activity.findViewById(id).performClick();
        AppDriver.settle(300);
    }

    /** Lets time pass on screen frame by frame while answers from the network post back. */
    private static void pass(long millis) throws InterruptedException {
        // Works in 20 ms steps. The looper clock moves 20 ms while real time sleeps 20 ms, so
        // network threads can post their answers. For example, 500 ms takes 25 steps.
        for (long t = 0; t < millis; t += 20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    /** The next activity started from this one that the given class handles, skipping others. */
    private static Intent started(Activity from, Class<?> type) {
        Intent intent;
        // Drains the recorded started activities. Intents for other classes are consumed on the
        // way, and null means no intent matched.
        while ((intent = shadowOf(from).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(type.getName())) {
                return intent;
            }
        }
        return null;
    }

    @Test
    public void homeSheetShowsTheNearestAgentAndAnotherCanBeChosenAndReached() throws Exception {
        LocationDriver.allowLocation();
        // One fix is set before sign-in and another after it, so that listeners registered by home
        // receive a fix.
        LocationDriver.fix(16.7800, 96.1560);
        startApp();
        HomeActivity home = signedInHome();
        LocationDriver.fix(16.7800, 96.1560);
        // Lookups still waiting for a fix fall back to the last known one after 20 s; that time
        // passes here, so none is left to answer later.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(25));

        assertEquals("Golden Lotus Mobile Shop", text(home, R.id.agent_shop_name_1));
        assertEquals("No. 12, Maha Bandula Road\nYangon", text(home, R.id.agent_address));
        assertEquals("55 m away", text(home, R.id.closest_distance_text));
        // The hours appear in the zone set in startServer, not in the machine's own zone.
        assertEquals("8AM - 6PM", text(home, R.id.fromToTime));

        // The sheet opens; "Find another agent" steps through the three nearest, round and back.
        tap(home, R.id.peek);
        assertTrue(home.mainFragment.isBottomSheetExpanded());
        tap(home, R.id.btnFindAnotherAgent);
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.home_container) instanceof FindAgentFragment);
        assertEquals("Golden Lotus Mobile Shop", text(home, R.id.agent_shop_name_1));
        // Next moves through the second and third agents, then wraps from the third back to the
        // first.
        String[] steps = {"Shwe Pyi Phone Centre", "Green Valley Grocery", "Golden Lotus Mobile Shop"};
        for (String name : steps) {
            tap(home, R.id.btnNextAgent);
            assertEquals(name, text(home, R.id.agent_shop_name_1));
        }
        // From the first agent, Prev wraps back to the third.
        tap(home, R.id.btnPrevAgent);
        assertEquals("Green Valley Grocery", text(home, R.id.agent_shop_name_1));

        // Chosen: home shows it, measured from where the user was, and directions lead to it.
        tap(home, R.id.btnSelectThisAgent);
        assertEquals("Green Valley Grocery", text(home, R.id.agent_shop_name_1));
        // The distance is measured afresh from the user's fix to the chosen agent, so it is no
        // longer the 55 m of the nearest one.
        assertEquals("2905 m away", text(home, R.id.closest_distance_text));
        tap(home, R.id.get_direction);
        Intent directions;
        // Other started activities are skipped until the first ACTION_VIEW intent.
        do {
            directions = shadowOf(home).getNextStartedActivity();
        } while (directions != null && !Intent.ACTION_VIEW.equals(directions.getAction()));
        assertNotNull(directions);
        // The geo URI carries the agent's coordinates both as the point and as the query.
        assertEquals("geo:16.8061,96.1547?q=16.8061,96.1547", directions.getDataString());
    }

    @Test
    public void hubOnTheFirstStartShowsAnAgentFromTheBundledList() throws Exception {
        LocationDriver.allowLocation();
        // There is no sign-in here. The hub shows agents from the list bundled with the app.
        LocationDriver.fix(16.8433, 96.1678);
        LaunchActivity launch = startApp();
        // Onboarding: "Skip" to the location page; location is already on, so "Turn on location"
        // goes straight on to the hub.
        tap(launch, R.id.btnSkip);
        tap(launch, R.id.btnTurnOnLocation);
        // The fix is repeated now that the hub is listening for one.
        LocationDriver.fix(16.8433, 96.1678);
        assertEquals("Bright Star Mini Mart", text(launch, R.id.agent_shop_name_1));

        // Opening the sheet and asking for another agent read the table the start screen filled.
        tap(launch, R.id.peek);
        tap(launch, R.id.btnFindAnotherAgent);
        assertTrue(launch.getSupportFragmentManager().findFragmentById(R.id.launch_container) instanceof FindAgentFragment);
        tap(launch, R.id.btnNextAgent);
        assertEquals("Silver River Electronics", text(launch, R.id.agent_shop_name_1));
    }

    @Test
    @Config(shadows = ShadowZoomButtons.class)
    public void mapLinkShowsTheServersAgentsAndTheUserOnTheMapFromThisMachineOnly() throws Exception {
        // The list is synchronized because connections are opened on network threads while the
        // test thread reads it.
        List<URI> contacted = Collections.synchronizedList(new ArrayList<>());
        // Standard-library HTTP connections consult the default selector, so every URI is recorded
        // here. NO_PROXY keeps each connection direct.
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                contacted.add(uri);
                return Collections.singletonList(Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        LocationDriver.fix(16.7800, 96.1560);
        signedInHome();
        app.getSharedPreferences("money.general", 0).edit().putInt("loginCount", 1).commit();
        // From here frames come only as time passes (pass): the home screen's endless animations
        // would otherwise run the clock on past the open session's five idle minutes.
        ShadowChoreographer.setPaused(true);

        // A map link tapped in another app: the start screen, then home, then the map.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("ongo://map?lat=16.7745&lon=96.1588"))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo target = app.getPackageManager().resolveActivity(link, 0);
        Activity launch = AppDriver.start(link.setClassName(app, target.activityInfo.name));
        // Each next screen is started by hand from the intent the previous screen recorded.
        Activity home = AppDriver.start(started(launch, HomeActivity.class));
        pass(500);
        MapActivity map = (MapActivity) AppDriver.start(started(home, MapActivity.class));
        pass(1000);
        // This fix comes after the map is listening, so it places the user's marker.
        LocationDriver.fix(16.7800, 96.1560);
        pass(500);

        List<String> agents = new ArrayList<>();
        List<OverlayItem> user = new ArrayList<>();
        // The agents are in the focus overlay and the user is in a plain icon overlay. The focus
        // check comes first because ItemizedOverlayWithFocus extends ItemizedIconOverlay.
        for (Overlay overlay : ((MapView) map.findViewById(R.id.map)).getOverlays()) {
            if (overlay instanceof ItemizedOverlayWithFocus) {
                ItemizedOverlayWithFocus<?> items = (ItemizedOverlayWithFocus<?>) overlay;
                for (int i = 0; i < items.size(); i++) {
                    agents.add(items.getItem(i).getTitle());
                }
            } else if (overlay instanceof ItemizedIconOverlay) {
                user.add(((ItemizedIconOverlay<?>) overlay).getItem(0));
            }
        }
        // The map shows exactly these three agents, in this order, and none besides.
        assertEquals(List.of("Sule Corner Store", "Kamayut Phone Shop", "Zegyo Market Agent"), agents);
        assertEquals(1, user.size());
        assertEquals(16.78, user.get(0).getPoint().getLatitude(), 1e-6);
        assertEquals("100,000 Ks", text(map, R.id.btnBalance));

        // Another second lets any late requests happen before the recorded connections are
        // checked.
        pass(1000);
        assertTrue(contacted.toString(), contacted.size() > 0);
        // Every recorded connection went to the local machine, where the stub server listens.
        for (URI uri : contacted) {
            assertEquals(uri.toString(), "127.0.0.1", uri.getHost());
        }
    }

    @Test
    public void withLocationOffOrWithoutDataHomeAsksForThem() throws Exception {
        LocationDriver.allowLocation();
        // The location permission is granted, but location services are off.
        shadowOf(LocationDriver.locationManager()).setLocationEnabled(false);
        HomeActivity home = signedInHome();

        // Location off: the turn-on screen opens settings and closes once location is on.
        Intent turnOn = started(home, TurnOnLocationServiceActivity.class);
        assertNotNull(turnOn);
        ActivityController<TurnOnLocationServiceActivity> location =
                Robolectric.buildActivity(TurnOnLocationServiceActivity.class, turnOn).setup();
        tap(location.get(), R.id.btnTurnOnLocation);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(location.get()).getNextStartedActivity().getAction());
        // Pausing, enabling location and resuming plays a return from settings with location now
        // on. The screen then finishes with RESULT_OK.
        location.pause();
        shadowOf(LocationDriver.locationManager()).setLocationEnabled(true);
        location.resume();
        assertTrue(location.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(location.get()).getResultCode());

        // No data: directions open the turn-on-data screen once; back from settings still
        // without data, it closes and home has its answer.
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network means there is no data connection.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        tap(home, R.id.get_direction);
        Intent turnOnData = started(home, TurnOnDataServiceActivity.class);
        // Home sets the oneshot extra to true when it opens this screen for directions.
        assertTrue(turnOnData.getBooleanExtra("oneshot", false));
        ActivityController<TurnOnDataServiceActivity> data =
                Robolectric.buildActivity(TurnOnDataServiceActivity.class, turnOnData).setup();
        assertTrue(!data.get().isFinishing());
        tap(data.get(), R.id.btnTurnOnData);
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(data.get()).getNextStartedActivity().getAction());
        data.pause().resume();
        assertTrue(data.get().isFinishing());
    }
}
