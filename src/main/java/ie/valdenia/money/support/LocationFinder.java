/*
 * The public entry points start or extend a request. The two provider listeners and the timeout
 * all end by reporting to the callback. All of them share pendingUpdates and the provider flags,
 * and they all run on the main thread, where both the location updates and the handler are
 * delivered.
 */
package ie.valdenia.money.support;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * Gets location fixes from the GPS and network providers for the map screens. Each request
 * listens on every enabled provider and reports fixes to the callback until the requested number
 * has arrived, then stops listening. If no fix arrives within 20 seconds, the newest last known
 * fix of the enabled providers is reported instead (null when there is none). Nothing is reported
 * when neither provider is enabled or the location permission is missing.
 */
public class LocationFinder {

    private final LocationManager locationManager;
    private final LocationCallback callback;
    /**
     * This handler runs on the main looper, so the timeout never runs at the same time as a
     * listener callback.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Read by the timeout so that it skips the last known fix of any provider that was off at the
     * latest request.
     */
    private boolean gpsEnabled = false;
    private boolean networkEnabled = false;

    /**
     * Fixes still to be reported before the listeners are removed.
     */
    private int pendingUpdates = 0;

    /**
     * Receives each fix on the main thread. The location is null when the timeout found no last
     * known location.
     */
    public abstract static class LocationCallback {
        public abstract void onLocationFound(Location location);
    }

    public LocationFinder(Context context, LocationCallback callback) {
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        this.callback = callback;
    }

    /**
     * Asks for one fix.
     */
    public void start() {
        requestUpdate(1);
    }

    /**
     * Asks for the given number of further fixes, added to any still awaited.
     */
    public void requestUpdate(int updates) {
        // The flags are read again on every request, so a provider switched on since the last
        // request is used.
        try {
            gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            if (!gpsEnabled && !networkEnabled) {
                // Returning here leaves pendingUpdates unchanged and posts no timeout, so the
                // callback hears nothing at all.
                return;
            }

            // At most one update a second or every metre moved, delivered on the main thread.
            if (gpsEnabled) {
                // Registering the same listener again replaces its earlier request rather than
                // adding a second one.
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 1, gpsListener, Looper.getMainLooper());
            }
            if (networkEnabled) {
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 1, networkListener, Looper.getMainLooper());
            }

            // Counts add up: asking for 2 while 1 is still awaited means 3 more fixes arrive
            // before listening stops.
            pendingUpdates += updates;
            // Removing the earlier post first keeps a single timeout pending, so the 20 seconds
            // always count from the latest request.
            handler.removeCallbacks(timeoutTask);
            handler.postDelayed(timeoutTask, 20000);
        } catch (SecurityException e) {
            Log.e("LocationFinder", String.valueOf(e.getMessage()));
        }
    }

    /**
     * Ends the request on both sides: the timeout can no longer fire, and neither provider
     * delivers more fixes.
     */
    private void stopListening() {
        handler.removeCallbacks(timeoutTask);
        locationManager.removeUpdates(gpsListener);
        locationManager.removeUpdates(networkListener);
    }

    private void onFix(Location location) {
        // A fix that arrives when nothing is awaited is ignored.
        if (pendingUpdates <= 0) {
            return;
        }
        pendingUpdates--;
        // Listening stops before the last fix is reported. If the callback calls requestUpdate
        // again, its new registration is therefore not undone straight afterwards.
        if (pendingUpdates == 0) {
            stopListening();
        }
        callback.onLocationFound(location);
    }

    // Falls back to the newest last known location when no live fix arrived in time.
    private final Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            // Zeroing the count drops any live fix still on its way.
            pendingUpdates = 0;
            stopListening();
            try {
                Location gpsLocation = gpsEnabled ? locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER) : null;
                Location networkLocation = networkEnabled ? locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER) : null;

                // The newer of the two last known fixes wins, compared by getTime(). On a tie, or
                // when there is no GPS fix, the network fix is reported, and that one may be null.
                if (gpsLocation != null && (networkLocation == null || gpsLocation.getTime() > networkLocation.getTime())) {
                    callback.onLocationFound(gpsLocation);
                } else {
                    callback.onLocationFound(networkLocation);
                }
            } catch (SecurityException e) {
                Log.e("LocationFinder", String.valueOf(e.getMessage()));
            }
        }
    };

    private final LocationListener gpsListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            onFix(location);
        }

        public void onProviderDisabled(String provider) {}

        public void onProviderEnabled(String provider) {}

        public void onStatusChanged(String provider, int status, Bundle extras) {}
    };

    private final LocationListener networkListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            onFix(location);
        }

        public void onProviderDisabled(String provider) {}

        public void onProviderEnabled(String provider) {}

        public void onStatusChanged(String provider, int status, Bundle extras) {}
    };
}
