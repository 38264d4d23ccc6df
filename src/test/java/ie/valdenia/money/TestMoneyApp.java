package ie.valdenia.money;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.segment.analytics.Analytics;

import ie.valdenia.moneysdk.Session;
import ie.valdenia.moneysdk.storage.DatabaseManager;

import java.lang.reflect.Field;
import java.util.List;

/**
 * MoneyApp as Robolectric starts it for each test: the normal permissions a device grants at
 * install are granted, and the process-wide singletons a previous test left behind are cleared,
 * as a fresh process would have them.
 */
public class TestMoneyApp extends MoneyApp {

    @Override
    public void onCreate() {
        shadowOf(this).grantPermissions(Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.WAKE_LOCK);
        clear(Session.class, "instance");
        clear(DatabaseManager.class, "instance");
        try {
            Field instances = Analytics.class.getDeclaredField("INSTANCES");
            instances.setAccessible(true);
            ((List<?>) instances.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        super.onCreate();
    }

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
