/*
 * Checks that CashAgent returns stored agents ordered by distance. syncAll writes three agents and
 * signals through a callback, which is polled here by sleeping and idling the main looper.
 * listNearest and findNearest are then queried from a point just south-west of the nearest agent.
 */
package ie.valdenia.moneysdk.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import ie.valdenia.moneysdk.model.AgentLocation;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CashAgentTest {

    private static AgentLocation agent(String name, double latitude, double longitude) {
        AgentLocation location = new AgentLocation();
        location.setName(name);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }

    @Test
    public void syncedAgentsComeBackNearestFirst() throws Exception {
        // The database must be initialized before syncAll writes to it.
        DatabaseManager.init(RuntimeEnvironment.getApplication());
        AtomicBoolean synced = new AtomicBoolean();
        CashAgent.syncAll(Arrays.asList(agent("far", 16.90, 96.25), agent("near", 16.80, 96.15),
                agent("middle", 16.84, 96.18)), () -> synced.set(true));
        // Up to 100 rounds of 20 ms, about 2 s, before the assertion below fails.
        for (int i = 0; i < 100 && !synced.get(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(synced.get());

        // From (16.79, 96.14), near is 0.01 off on both axes, middle 0.05 and 0.04, and far 0.11
        // on each, so any plain distance gives this order; the limit of 2 drops far.
        List<CashAgent> nearest = CashAgent.listNearest(16.79, 96.14, 2);
        assertEquals(2, nearest.size());
        assertEquals("near", nearest.get(0).getName());
        assertEquals("middle", nearest.get(1).getName());
        assertEquals("near", CashAgent.findNearest(16.79, 96.14).getName());

    }
}
