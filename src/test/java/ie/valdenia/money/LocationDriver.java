/*
 * Stands in for the device in location tests through Robolectric shadows. allowLocation grants the
 * fine location permission and switches location on. fix hands the location manager a GPS fix.
 * runStartedServices builds and runs the services the app asked the system to start. All three act
 * on the one application and location manager of the running test.
 */
package ie.valdenia.money;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Plays the device around the app for the location, map and agent data jobs: the location the
 * user allows and the fixes the GPS delivers, and the system starting the services the app asks
 * for.
 */
final class LocationDriver {

    private LocationDriver() {
    }

    /** The user has allowed the location permission; location services are on. */
    static void allowLocation() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(locationManager()).setLocationEnabled(true);
    }

    /** The GPS delivers a fix; it is also the last known location from then on. */
    static void fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // Accuracy is in metres. Both time stamps come from the current clocks, so the fix is
        // dated to the moment it is made.
        location.setAccuracy(10);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        // The shadow passes the fix to registered listeners and keeps it as the last known
        // location. The settle then lets the app's handling of it run.
        shadowOf(locationManager()).simulateLocation(location);
        AppDriver.settle(100);
    }

    static LocationManager locationManager() {
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * The system starts the app's own services asked for so far (those of its service package),
     * in order, and lets them work; returns the names of those started.
     */
    static List<String> runStartedServices() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        List<String> started = new ArrayList<>();
        Intent intent;
        // Drains the started-service queue until it is empty. Services that a running service
        // starts join the queue and are run by this same loop. Intents for classes outside the
        // app's service package are taken off the queue and ignored.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            if (name.startsWith("ie.valdenia.money.service.")) {
                // Only the simple class name is recorded: a class ending in .service.X is recorded
                // as X.
                started.add(name.substring(name.lastIndexOf('.') + 1));
                // startCommand gets flags 0 and a start id equal to the count of app services run
                // so far: 1 for the first, 2 for the second.
                Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent)
                        .create().startCommand(0, started.size());
                AppDriver.settle(500);
            }
        }
        // A final settle lets work posted by the last service finish before the names are
        // returned.
        AppDriver.settle(500);
        return started;
    }
}
