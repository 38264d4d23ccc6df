/*
 * Drives the app's first start under Robolectric against a MoneyServer that is started before each
 * test and stopped after it. Every test begins with launch(), which starts the launcher activity
 * and builds whatever that activity forwards to, keeping the controller in a field so later steps
 * can pause, stop and resume it. Those lifecycle steps mimic leaving for a permission dialog, the
 * settings screen or another activity. The tests walk the onboarding pages and the location
 * prompt, then the hub teaser's sign-up or sign-in button, a returning user's welcome-back screen
 * and the splash logo animation.
 */
package ie.valdenia.money;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import ie.valdenia.money.consumer.R;
import ie.valdenia.money.fragments.AgentMapFragment;
import ie.valdenia.moneysdk.Session;
import ie.valdenia.stubserver.MoneyServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/** First start, onboarding, the location prompt and the signed-out hub. */
@RunWith(RobolectricTestRunner.class)
public class FirstStartTest {

    /**
     * A new server per test, so accounts, codes and sessions begin from its initial data each
     * time.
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

    /**
     * Set only by launch(), so every test must call launch() before driving pause, stop or resume
     * through it.
     */
    private ActivityController<LaunchActivity> controller;

    private LaunchActivity launch() {
        // StartupActivity gets the launcher intent the system would give it, and the first intent
        // it starts, taken from its shadow, is used to build LaunchActivity.
        Activity startup = Robolectric.buildActivity(StartupActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        controller = Robolectric.buildActivity(LaunchActivity.class, shadowOf(startup).getNextStartedActivity()).setup();
        return controller.get();
    }

    /** Lets the pager's smooth scroll run: the clock moves on and the window is drawn. */
    private static void scroll(Activity activity) {
        // Drawing only has to run the draw pass, so a 1x1 bitmap is enough; its pixels are never
        // read.
        Canvas canvas = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        // 40 rounds of 50 ms move the main looper's clock on by 2 s in all, and the draw after
        // each round lets the pager's smooth scroll advance frame by frame.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            activity.getWindow().getDecorView().draw(canvas);
        }
    }

    @Test
    public void onboardingTurnsLocationOnAndTheHubLeadsToSignUp() throws Exception {
        LaunchActivity launch = launch();
        ViewPager pager = launch.findViewById(R.id.launch_pager);
        String[] titles = {"Welcome", "Cash in and out at agents", "Send money and top up", "Pay your bills",
                "Pay in shops with your phone", "We use your location to show the cash agents near you."};
        // Page 0 is already shown after launch, so only pages 1 to 5 are swiped to before their
        // title is looked for.
        for (int page = 0; page < titles.length; page++) {
            if (page > 0) {
                pager.setCurrentItem(page);     // the user swipes on
                scroll(launch);
            }
            // The list of visible texts is the failure message, so a missing title shows what was
            // on screen instead.
            assertTrue(AppDriver.visibleTexts(launch).toString(), AppDriver.visibleTexts(launch).contains(titles[page]));
        }

        // "Turn on location": the permission is asked for and granted, then the location
        // settings open, where location is switched on.
        LocationManager locationManager = (LocationManager) launch.getSystemService(Context.LOCATION_SERVICE);
        // Location starts off, so after the permission is granted the app has to send the user to
        // the location settings.
        shadowOf(locationManager).setLocationEnabled(false);
        launch.findViewById(R.id.btnTurnOnLocation).performClick();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                shadowOf(launch).getLastRequestedPermission().requestedPermissions[0]);
        // The pause and resume around the grant mirror the permission dialog covering the
        // activity; the settings intent is expected only once the activity has resumed.
        controller.pause();
        AppDriver.grant(launch, Manifest.permission.ACCESS_FINE_LOCATION);
        controller.resume();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(launch).getNextStartedActivity().getAction());
        // The stop, the switch to location on and the restart imitate a return from settings; the
        // hub fragment must then fill the container.
        controller.pause().stop();
        shadowOf(locationManager).setLocationEnabled(true);
        controller.restart().start().resume();
        AppDriver.settle(300);
        assertTrue(launch.getSupportFragmentManager().findFragmentById(R.id.launch_container) instanceof AgentMapFragment);

        // A hub shortcut opens its teaser; a new user is offered sign-up there.
        launch.findViewById(R.id.home_cash_services).performClick();
        AppDriver.settle(300);
        assertTrue(AppDriver.visibleTexts(launch).toString(), AppDriver.visibleTexts(launch).contains("Sign in or create an account to cash in and cash out at an agent."));
        // For a phone with no remembered account the teaser's button reads "Sign up" and starts
        // SignUpActivity.
        assertEquals("Sign up", ((TextView) launch.findViewById(R.id.btnSign)).getText().toString());
        launch.findViewById(R.id.btnSign).performClick();
        assertEquals(SignUpActivity.class.getName(), shadowOf(launch).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void skipJumpsToTheLocationPageAndAnAccountHolderGoesToSignIn() throws Exception {
        LaunchActivity launch = launch();
        // Sign-in is clicked first and its intent is taken off the queue before Skip, so the
        // intent started later is the sign-in one and not anything Skip might start.
        launch.findViewById(R.id.btnSignIn).performClick();
        Intent signIn = shadowOf(launch).getNextStartedActivity();
        launch.findViewById(R.id.btnSkip).performClick();
        // Index 5 is the sixth and last onboarding page, the location one.
        assertEquals(5, ((ViewPager) launch.findViewById(R.id.launch_pager)).getCurrentItem());

        // The sign-in intent kept earlier is only started now, after the pager has been checked.
        Activity login = AppDriver.start(signIn);
        assertEquals(LoginActivityV2.class, login.getClass());
        assertTrue(AppDriver.visibleTexts(login).toString(), AppDriver.visibleTexts(login).contains("Find my account"));
    }

    @Test
    public void aReturningUserStartsOnWelcomeBackAndFindsTheHubBehindIt() throws Exception {
        // Signed in on this phone before, and signed out since: the app remembers the user.
        AppDriver.signIn(server, "+95", "9770000001", "135790");
        // Signing in and reopening the session, then recording a login count of 1 in the general
        // preferences before closing the session, leaves a signed-out user the app remembers. The
        // next launch forwards to the welcome-back screen instead of onboarding.
        AppDriver.<Void>await(cb -> Session.getInstance().reopenSession(cb));
        RuntimeEnvironment.getApplication().getSharedPreferences("money.general", 0).edit().putInt("loginCount", 1).commit();
        Session.getInstance().closeSession();

        LaunchActivity launch = launch();
        Activity welcomeBack = AppDriver.start(shadowOf(launch).getNextStartedActivity());
        assertEquals(LoggedActivityV2.class, welcomeBack.getClass());
        assertTrue(AppDriver.visibleTexts(welcomeBack).toString(), AppDriver.visibleTexts(welcomeBack)
                .contains("Hi Aung Min, enter your 6-digit password for +95 / 9770000001"));

        // Back from there shows the hub, whose teasers offer sign-in now.
        welcomeBack.onBackPressed();
        // After back leaves the welcome-back screen, the full pause, stop, restart, start and
        // resume cycle brings LaunchActivity to the front again.
        controller.pause().stop().restart().start().resume();
        AppDriver.settle(300);
        assertTrue(launch.getSupportFragmentManager().findFragmentById(R.id.launch_container) instanceof AgentMapFragment);
        launch.findViewById(R.id.home_cash_services).performClick();
        AppDriver.settle(300);
        // For a remembered user the button asks for sign-in and opens the welcome-back screen, not
        // SignUpActivity.
        assertEquals("Sign in to use cash services", ((TextView) launch.findViewById(R.id.btnSign)).getText().toString());
        launch.findViewById(R.id.btnSign).performClick();
        assertEquals(LoggedActivityV2.class.getName(), shadowOf(launch).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void splashPlaysItsLogoAndFinishes() {
        // The uptime clock is read before anything runs, so the time the animation takes can be
        // measured at the end.
        long start = SystemClock.uptimeMillis();
        ActivityController<SplashScreenActivity> splash = Robolectric.buildActivity(SplashScreenActivity.class).create();
        View logo = splash.get().findViewById(R.id.logo);
        // Back after only create must not finish the splash: it is expected to finish only through
        // its animation.
        splash.get().onBackPressed();
        assertFalse(splash.get().isFinishing());

        // Once shown, the logo's animation runs its frames: zoom in, and zoom out after 3 s.
        splash.start().postCreate(null).resume().visible();
        assertTrue(splash.get().isFinishing());
        assertEquals(View.GONE, logo.getVisibility());
        // Finishing after resume means Robolectric's clock has moved on through the animation, at
        // least 3500 ms here, which covers the 3 s before the zoom out.
        assertTrue(SystemClock.uptimeMillis() - start >= 3500);
    }
}
