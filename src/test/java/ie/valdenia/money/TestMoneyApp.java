/*
 * Resets the app's process-wide state before MoneyApp's own onCreate runs. Robolectric reuses one
 * JVM for all tests, so static singletons, counters and flags from the previous test would
 * otherwise leak into the next. Static fields are reached by reflection. Any field that cannot be
 * found or set throws an AssertionError, so every test fails at app start instead of running
 * against stale state.
 */
package ie.valdenia.money;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.segment.analytics.Analytics;

import ie.valdenia.money.fragments.FindAgentFragment;
import ie.valdenia.money.support.QRCodes;
import ie.valdenia.money.support.SessionPrefs;
import ie.valdenia.moneysdk.Session;
import ie.valdenia.moneysdk.notification.NotificationBusHolder;
import ie.valdenia.moneysdk.storage.DatabaseManager;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Locale;

/**
 * MoneyApp as Robolectric starts it for each test: the normal permissions a device grants at
 * install are granted, and the process-wide singletons a previous test left behind are cleared,
 * as a fresh process would have them.
 */
public class TestMoneyApp extends MoneyApp {

    @Override
    public void onCreate() {
        // Only these normal permissions are pre-granted; dangerous ones such as READ_PHONE_STATE
        // are granted by the tests themselves.
        shadowOf(this).grantPermissions(Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.WAKE_LOCK);
        // Nulling the instance fields makes the next access build new objects, as a new process
        // would.
        clear(Session.class, "instance");
        clear(DatabaseManager.class, "instance");
        clear(Analytics.class, "singleton");
        clear(NotificationBusHolder.class, "bus");
        QRCodes.PendingData.action = QRCodes.Action.NONE;
        // Choosing Burmese sets the JVM's default locale, which the app falls back to.
        Locale.setDefault(Locale.US);
        // Both flags are reset so the app starts as neither active nor initialized.
        SessionPrefs.setActive(false);
        SessionPrefs.setInitialized(false);
        try {
            // Looked up by name, so a missing class ends in the same AssertionError as a missing
            // field.
            clear(Class.forName("com.taltero.sdk.RadarCore"), "instance");
            Field agentIndex = FindAgentFragment.class.getDeclaredField("selectedIndex");
            agentIndex.setAccessible(true);
            // Static fields with fixed starting values; a previous test's selection or zoom would
            // otherwise carry over.
            agentIndex.setInt(null, 0);
            Field zoom = FindAgentFragment.class.getDeclaredField("zoomLevel");
            zoom.setAccessible(true);
            zoom.setDouble(null, 13);
            Field pauses = NotificationBusHolder.class.getDeclaredField("pauseCount");
            pauses.setAccessible(true);
            pauses.setInt(null, 0);
            Field instances = Analytics.class.getDeclaredField("INSTANCES");
            instances.setAccessible(true);
            ((List<?>) instances.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // Called last, so the app's own start builds its objects on the cleared state.
        super.onCreate();
    }

    /**
     * Sets a static field to null whatever its access modifier; owner must declare the field
     * itself, as getDeclaredField does not search superclasses.
     */
    private static void clear(Class<?> owner, String field) {
        try {
            Field f = owner.getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
