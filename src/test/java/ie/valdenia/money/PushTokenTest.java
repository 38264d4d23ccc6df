/*
 * Runs the registration job by hand and reads back what the stub server stored as this device's
 * push id. Each test first takes the dispatcher-started RegisterJobService intent from the
 * application's started-service queue. It sets the static token on ShadowInstanceId and then
 * starts the service with that intent. The result is looked up with server.pushId by country code,
 * number and the device uuid kept in shared preferences. The token must be set before the service
 * starts, because the shadow reads it only when the app asks for the instance id.
 */
package ie.valdenia.money;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.firebase.jobdispatcher.JobService;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import ie.valdenia.money.support.NotificationListener;
import ie.valdenia.moneysdk.RegisterJobService;
import ie.valdenia.stubserver.MoneyServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

/**
 * The push token reaches the server for the device being signed in. Google's instance-id
 * server is played by a shadow of FirebaseInstanceId that hands out the token (no FirebaseApp,
 * no connection); the rest is the app's code: the job that app start schedules, started by the
 * dispatcher's action, RegisterJobService, Session.setPushId and the device registration.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PushTokenTest.ShadowInstanceId.class, instrumentedPackages = "com.google.firebase.iid")
public class PushTokenTest {

    /**
     * A new stub server is started before each test and stopped after it, so push ids and codes
     * stored by one test are not seen by the next.
     */
    private MoneyServer server;
    /**
     * The Robolectric application whose started-service queue scheduledJob drains and whose shared
     * preferences deviceUuid reads.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void startServer() throws Exception {
        server = MoneyServer.start(18080);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void tokenFromTheScheduledJobIsRegisteredForTheDeviceSigningIn() {
        // Taken before signing in and replayed below, so the job runs against the device that
        // sign-in just registered.
        Intent job = scheduledJob();
        AppDriver.signIn(server, "+95", "9770000001", "135790");

        // Set before startCommand, because getInstanceId reads this static field when the job asks
        // for the token.
        ShadowInstanceId.token = "token-job";
        // startCommand(0, 1) delivers the scheduled intent with flags 0 and start id 1, as the
        // system would start a service. Because the intent carries the dispatcher's execute
        // action, the JobService runs the registration job.
        Robolectric.buildService(RegisterJobService.class, job).create().startCommand(0, 1);
        AppDriver.settle(500);

        // The push id is stored per country code, number and device uuid, so a different uuid
        // would read back null.
        assertEquals("token-job", server.pushId("+95", "9770000001", deviceUuid()));
    }

    @Test
    public void tokenIsSentOnlyWhileSigningIn() {
        // Fetched before sign-in: kept, and sent by the login that asks this device for activation.
        ShadowInstanceId.token = "token-early";
        Robolectric.buildService(RegisterJobService.class, scheduledJob()).create().startCommand(0, 1);
        AppDriver.settle(200);
        // Nothing is stored yet: without a sign-in the server has no device for this number.
        assertEquals(null, server.pushId("+95", "9770000001", deviceUuid()));
        AppDriver.signIn(server, "+95", "9770000001", "135790");
        // The sign-in alone delivers the token fetched earlier; the job is not run again.
        assertEquals("token-early", server.pushId("+95", "9770000001", deviceUuid()));

        // Refreshed once the session is open (HomeActivity opened it): kept in memory only.
        Robolectric.buildActivity(HomeActivity.class).setup();
        // HomeActivity is set up and allowed to settle first, so the session is open before the
        // refresh arrives.
        AppDriver.settle(1000);
        // Calls onNewToken directly on a created listener, as a token refresh would.
        Robolectric.buildService(NotificationListener.class).create().get().onNewToken("token-late");
        AppDriver.settle(300);
        // The server still holds the early token, so the refresh was not sent.
        assertEquals("token-early", server.pushId("+95", "9770000001", deviceUuid()));
    }

    /** The registration job app start scheduled (Session.restoreSession) through the dispatcher. */
    private Intent scheduledJob() {
        Intent intent;
        // Each call removes one intent from the queue, so intents for other services are dropped
        // while searching and a second call would not see them.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(RegisterJobService.class.getName())) {
                // The intent must carry the dispatcher's execute action, or starting the service
                // would not run the job.
                assertEquals(JobService.ACTION_EXECUTE, intent.getAction());
                return intent;
            }
        }
        // Reached when the queue runs empty without a RegisterJobService intent.
        throw new AssertionError("no registration job scheduled");
    }

    private String deviceUuid() {
        // The uuid is read from the same preferences file and key in every lookup, so all tests
        // query the server for the device that signed in.
        return app.getSharedPreferences("moneysdk.general", 0).getString("device.uuid", "");
    }

    /** Google's instance-id service: hands out the token the test sets. */
    @Implements(FirebaseInstanceId.class)
    public static class ShadowInstanceId {
        /**
         * Static and never reset, so each test sets it before it runs the job.
         */
        static String token;

        @Implementation
        protected static FirebaseInstanceId getInstance() {
            // Shadow.newInstanceOf builds the object without running its constructor, so no
            // FirebaseApp is needed. Each call returns a new instance.
            return Shadow.newInstanceOf(FirebaseInstanceId.class);
        }

        @Implementation
        protected Task<InstanceIdResult> getInstanceId() {
            // Copied when the call is made, so a later change to token does not alter a result
            // already handed out.
            final String value = token;
            // Tasks.forResult returns a task that has already completed, so the app's listeners
            // get the result at once.
            return Tasks.forResult(new InstanceIdResult() {
                @Override
                public String getId() {
                    return "instance-1";
                }

                @Override
                public String getToken() {
                    return value;
                }
            });
        }
    }
}
